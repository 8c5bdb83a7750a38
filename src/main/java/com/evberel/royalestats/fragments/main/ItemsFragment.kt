/*
 * Loads groups of items from the stats server each time this page becomes visible and shows them
 * in a vertical list. onActivityCreated sets up the list and one shared ItemDialog.
 * setUserVisibleHint then calls loadItems, which fetches JSON through HttpManager and turns each
 * top-level entry into an ItemGroup. The UI update is posted back to the main thread. Network and
 * parse failures both end in error, which shows a toast and hides the progress bar.
 */
package com.evberel.royalestats.fragments.main

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import com.google.gson.JsonParser
import com.evberel.royalestats.R
import com.evberel.royalestats.adapters.ItemGroupAdapter
import com.evberel.royalestats.dialogs.ItemDialog
import com.evberel.royalestats.models.ItemGroup
import com.evberel.royalestats.utilities.AdManager
import com.evberel.royalestats.utilities.EventManager
import com.evberel.royalestats.utilities.HttpManager

import es.dmoral.toasty.Toasty

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ItemsFragment : Fragment() {
    /**
     * Created once per activity attachment and handed to every ItemGroupAdapter that loadItems
     * builds.
     */
    private lateinit var itemDialog: ItemDialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_items, container, false)!!
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The spinner stays up until a load finishes or fails.
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = ProgressBar.VISIBLE
        itemDialog = ItemDialog(context!!)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
    }

    /**
     * Runs each time the page becomes visible, so the ad attempt, usage count, event log and item
     * reload repeat on every visit. A hint that comes before the view exists is skipped.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisibleToUser && view != null) {
            // Show ad
            AdManager.showAdMaybe(activity!!, 1000)
            AdManager.incrementUsage()

            // Log
            if (this.context != null) {
                EventManager.logEvent("itemsfragment_visit", context!!)
            }

            // Set activity title
            activity?.title = "Items"

            // Load items
            loadItems()
        }
    }

    /**
     * May be called from the OkHttp callback thread, so the toast and the spinner change are
     * posted to the UI thread. If the fragment has no activity at that point, nothing is shown.
     */
    fun error(message: String) {
        activity?.runOnUiThread {
            Toasty.error(context!!, message, Toast.LENGTH_LONG).show()
            view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = ProgressBar.GONE
        }
    }

    private fun loadItems() {
        // Shown again on every reload, since each visit fetches the list anew.
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = ProgressBar.VISIBLE

        // HTTP get
        HttpManager.get("https://stats-server.example/api/items", object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Reached when the request cannot complete at all. Server error statuses arrive in
                // onResponse instead.
                error("No internet connection")
            }

            override fun onResponse(call: Call?, response: Response?) {
                try {
                    // Get JSON object
                    val res = response!!.body()!!.string()
                    // Throws if the body is not a JSON object, and the catch below turns that into
                    // the busy-server message.
                    val json = JsonParser().parse(res).asJsonObject

                    // Iterate
                    val children = json.entrySet()
                    val groups = ArrayList<ItemGroup>()
                    for (child in children) {
                        val group = ItemGroup.createFromEntry(child)
                        groups.add(group)
                    }

                    // Replaces the whole adapter, so each visit rebuilds the list rather than
                    // appending to the old one.
                    activity?.runOnUiThread {
                        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = ItemGroupAdapter(context!!, groups, itemDialog)
                        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = ProgressBar.GONE
                    }
                } catch (e: Exception) {
                    // An error status or a body that is not a JSON object
                    error("The servers are a bit busy at the moment. Try again in a few seconds.")
                }
            }
        })
    }
}

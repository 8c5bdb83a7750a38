/*
 * Shows a pull-to-refresh list of posts fetched over HTTP and parsed from JSON into LeakItem
 * objects. onViewCreated creates the backing list and adapter, wires the SuperRecyclerView, and
 * starts the first fetch. refreshLeakItems sends an asynchronous GET, and its callbacks post every
 * list and view change back through runOnUiThread. The adapter holds the same list instance, which
 * is only changed in place. setUserVisibleHint fetches again when the page becomes visible with an
 * empty list.
 */
package com.evberel.royalestats.fragments.main

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.evberel.royalestats.Endpoint
import com.evberel.royalestats.R
import com.evberel.royalestats.adapters.LeakItemAdapter
import com.evberel.royalestats.models.LeakItem
import com.evberel.royalestats.utilities.AdManager
import com.evberel.royalestats.utilities.EventManager
import com.evberel.royalestats.utilities.HttpManager

import es.dmoral.toasty.Toasty

import com.google.gson.JsonParser

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import java.io.IOException

class LeaksFragment : Fragment() {

    lateinit var leakItems: ArrayList<LeakItem>
    lateinit var leakItemAdapter: LeakItemAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_leaks, container, false)!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Created before any fetch starts, because the response handler clears and refills this
        // same instance, which the adapter also holds.
        leakItems = ArrayList<LeakItem>()
        refreshLeakItems()
        leakItemAdapter = LeakItemAdapter(leakItems, context!!)

        val mLayoutManager = LinearLayoutManager(context)
        this.view!!.findViewById<SuperRecyclerView>(R.id.leaksView).setLayoutManager(mLayoutManager)
        this.view!!.findViewById<SuperRecyclerView>(R.id.leaksView).setAdapter(leakItemAdapter)
        // Each pull gesture calls refreshLeakItems again, which replaces the whole list.
        this.view!!.findViewById<SuperRecyclerView>(R.id.leaksView).setRefreshListener { refreshLeakItems() }
        this.view!!.findViewById<SuperRecyclerView>(R.id.leaksView).setRefreshing(true)
    }

    private fun refreshLeakItems() {
        try {
            // The spinner is switched on here as well, so fetches started by the visibility hint
            // also show it.
            view!!.findViewById<SuperRecyclerView>(R.id.leaksView).setRefreshing(true)
            HttpManager.get(Endpoint.REDDIT_FORTNITELEAKS.url, object : Callback {
                // Covers transport failures such as no connectivity. An HTTP response with an
                // error status arrives in onResponse instead.
                override fun onFailure(call: Call, e: IOException) {
                    this@LeaksFragment.activity?.runOnUiThread {
                        Toasty.error(this@LeaksFragment.context!!, "No internet connection").show()
                        this@LeaksFragment.view!!.findViewById<SuperRecyclerView>(R.id.leaksView).setRefreshing(false)
                    }
                }

                override fun onResponse(call: Call?, response: Response?) {
                    try {
                        val element = JsonParser().parse(response!!.body()!!.string())
                        // Expects a body shaped like {data: {children: [{data: {...}}, ...]}}. A
                        // missing key or a non-object body throws and reaches the catch below.
                        val jsonArray = element.asJsonObject.getAsJsonObject("data").getAsJsonArray("children")

                        val items = ArrayList<LeakItem>()
                        // Each child's inner data object becomes one LeakItem, in array order. An
                        // empty children array yields an empty list, so the display is cleared.
                        for (i in 0 until jsonArray.size()) {
                            val item = LeakItem.Factory.createFromJSON(jsonArray.get(i).asJsonObject.getAsJsonObject("data"))
                            items.add(item)
                        }

                        // The list is replaced rather than appended, so a pull-to-refresh never
                        // duplicates posts. It backs the adapter, so it changes on the UI thread.
                        this@LeaksFragment.activity?.runOnUiThread {
                            leakItems.clear()
                            leakItems.addAll(items)
                            leakItemAdapter.notifyDataSetChanged()
                        }
                    } catch (e: Exception) {
                        // An error status or an unexpected body
                        this@LeaksFragment.activity?.runOnUiThread {
                            Toasty.error(this@LeaksFragment.context!!, "The servers are a bit busy at the moment. Try again in a few seconds.").show()
                            this@LeaksFragment.view!!.findViewById<SuperRecyclerView>(R.id.leaksView).setRefreshing(false)
                        }
                    }
                }
            })
        } catch (ex: Exception) {
            // If starting the request throws, the spinner is stopped so it does not keep spinning.
            view!!.findViewById<SuperRecyclerView>(R.id.leaksView).setRefreshing(false)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Runs only when the page becomes visible, so the ad, usage count and event log happen on
        // each switch to this page.
        if (isVisibleToUser) {
            activity?.let { AdManager.showAdMaybe(it, 1000) }
            AdManager.incrementUsage()

            context?.let {
                EventManager.logEvent("leaksfragment_visit", it)
            }

            activity?.title = "Leaks"

            // This hint can arrive before onViewCreated has assigned leakItems, so the check
            // avoids an uninitialized access. Only an empty list triggers a refetch, so returning
            // to a loaded page does not reload it.
            if (this::leakItems.isInitialized)
                if (leakItems.isEmpty())
                    refreshLeakItems()
        }
    }
}

/*
 * Fetches a news web page, pulls a JSON object out of one of its script tags and shows the posts
 * in a SuperRecyclerView. All loading goes through refreshNewsItems, which is called on view
 * creation, on swipe-to-refresh, at the end of the list and when the tab becomes visible with an
 * empty list. The network callback parses into a local list and then, on the UI thread, swaps it
 * into newsItems, the list the adapter also holds. Each failure path shows a toast and stops the
 * refresh spinner.
 */
package com.evberel.royalestats.fragments.main

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.malinskiy.superrecyclerview.OnMoreListener
import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.evberel.royalestats.Endpoint
import com.evberel.royalestats.R
import com.evberel.royalestats.adapters.NewsItemAdapter
import com.evberel.royalestats.models.NewsItem
import com.evberel.royalestats.utilities.EventManager
import com.evberel.royalestats.utilities.HttpManager

import es.dmoral.toasty.Toasty

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.jsoup.Jsoup
import org.json.JSONObject

import java.io.IOException
import java.util.ArrayList

class NewsFragment : Fragment() {

    /**
     * Created anew on each onViewCreated together with its adapter, and only changed in place
     * after that, so the adapter and this field always point at the same list.
     */
    private lateinit var newsItems: ArrayList<NewsItem>
    private lateinit var newsItemAdapter: NewsItemAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_news, container, false)!!;
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The list must exist before the first refresh and before the adapter is built. The
        // adapter holds this same list, so items that the callback puts in show after
        // notifyDataSetChanged.
        newsItems = ArrayList<NewsItem>()
        //this is called first and when user swipes the refresh feature
        refreshNewsItems()

        //adapter and layoutmanager
        newsItemAdapter = NewsItemAdapter(newsItems, context!!)
        val mLayoutManager = LinearLayoutManager(context)

        //recyclerview setup
        requireView().findViewById<SuperRecyclerView>(R.id.superRecyclerView).setLayoutManager(mLayoutManager)
        requireView().findViewById<SuperRecyclerView>(R.id.superRecyclerView).adapter = newsItemAdapter
        requireView().findViewById<SuperRecyclerView>(R.id.superRecyclerView).isLoadingMore = true

        //end of list listener
        requireView().findViewById<SuperRecyclerView>(R.id.superRecyclerView).setupMoreListener(object : OnMoreListener {
            override fun onMoreAsked(overallItemsCount: Int, itemsBeforeMore: Int, maxLastVisiblePosition: Int) {
                refreshNewsItems()
            }
        }, 2)

        //refresh listener
        requireView().findViewById<SuperRecyclerView>(R.id.superRecyclerView).setRefreshListener {
            refreshNewsItems()
        }

        //need to call this in front making it known to user that it loads
        requireView().findViewById<SuperRecyclerView>(R.id.superRecyclerView).setRefreshing(true)
    }

    /**
     * Turns the spinner on, then starts an asynchronous GET, so the method returns before any data
     * arrives; only the callbacks below touch the list or the spinner afterwards.
     */
    private fun refreshNewsItems() {
        try {
            requireView().findViewById<SuperRecyclerView>(R.id.superRecyclerView).setRefreshing(true)

            HttpManager.get(
                Endpoint.FORTNITE_NEWS.url,
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // activity is null once the fragment is detached, so a late callback then
                        // does nothing.
                        activity?.runOnUiThread(object : Runnable {
                            override fun run() {
                                Toasty.error(context!!, "No internet connection").show()
                                requireView().findViewById<SuperRecyclerView>(R.id.superRecyclerView).setRefreshing(false)
                            }
                        })
                    }

                    override fun onResponse(call: Call?, response: Response?) {
                        try {
                            // The body is read as text, whatever the HTTP status; a missing body
                            // or a non-page reply fails later and lands in the catch below.
                            val page = response!!.body()!!.string()
                            val doc = Jsoup.parse(page)
                            //the news JSON is embedded in the second script element of the page
                            val htmlJSON = doc.select("script").get(1).html()
                            // Split on spaces into at most three parts and keep the last, which is
                            // everything after the second space; for "a b c d" the result is "c
                            // d".
                            val appFuse = htmlJSON.split(" ".toRegex(), 3).last();
                            // Cuts at the first "window.__l", joins the at most two pieces back
                            // with commas and drops the final character, which leaves the text
                            // given to JSONObject.
                            val appJSON = appFuse.split("window.__l".toRegex(), 2).joinToString().dropLast(1)
                            val news = JSONObject(appJSON).getJSONObject("BlogStore")
                            // Featured posts are added before the blog list, so they head the
                            // shown list in their JSON order.
                            val topFeatured = news.getJSONArray("topFeatured")
                            val items = ArrayList<NewsItem>()
                            for (i in 0 until topFeatured.length()) {
                                val itemJson = topFeatured.getJSONObject(i)
                                // A post that createFromJSON cannot read throws, and the whole
                                // page is dropped in the catch below, leaving the shown list as it
                                // was.
                                val item = NewsItem.createFromJSON(itemJson)
                                items.add(item)
                            }
                            val blogList = news.getJSONArray("blogList")
                            for (i in 0 until blogList.length()) {
                                val itemJson = blogList.getJSONObject(i)
                                val item = NewsItem.createFromJSON(itemJson)
                                items.add(item)
                            }
                            // The fetched page replaces the list, so a refresh or the end of the
                            // list does not repeat the news. The list backs the adapter, so it
                            // changes on the UI thread.
                            activity?.runOnUiThread(object : Runnable {
                                override fun run() {
                                    newsItems.clear()
                                    newsItems.addAll(items)
                                    newsItemAdapter.notifyDataSetChanged()
                                }
                            })
                        } catch (e: Exception) {
                            // An error status or a page laid out differently
                            activity?.runOnUiThread(object : Runnable {
                                override fun run() {
                                    Toasty.error(context!!, "The servers are a bit busy at the moment. Try again in a few seconds.").show()
                                    requireView().findViewById<SuperRecyclerView>(R.id.superRecyclerView).setRefreshing(false)
                                }
                            })
                        }
                    }
                })
        }
        catch (e: Exception) {
            requireView().findViewById<SuperRecyclerView>(R.id.superRecyclerView).setRefreshing(false)
        }

    }

    /**
     * This can be called before the view exists, so the isInitialized check keeps the lateinit
     * list from being read too early. Fetching only when the list is empty means that switching
     * back to this tab does not reload news that is already shown.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            if (context != null) EventManager.logEvent("newsfragment_visit", context!!)
            activity?.setTitle("News")
            if (this::newsItems.isInitialized && newsItems.isEmpty()) refreshNewsItems()
        }
    }


}

/*
 * Shows the shop's weekly and daily items in two grids, scraped from an HTML page, along with a
 * countdown to the next daily reset. Two lists back two ShopItemAdapter instances.
 * refreshShopItems fetches the page through HttpManager and parses it with Jsoup and a selector
 * set kept as JSON. It then refills those lists on the UI thread and notifies the adapters.
 * onViewCreated must run before any refresh, since it creates the lists and adapters, and error
 * reports every failure by showing a toast and stopping the spinner.
 */
package com.evberel.royalestats.fragments.main

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import cn.iwgang.countdownview.CountdownView
import com.google.gson.JsonParser
import com.evberel.royalestats.Endpoint
import com.evberel.royalestats.R
import com.evberel.royalestats.adapters.ShopItemAdapter
import com.evberel.royalestats.dialogs.ShopItemDialog
import com.evberel.royalestats.models.ShopItem
import com.evberel.royalestats.utilities.AdManager
import com.evberel.royalestats.utilities.EventManager
import com.evberel.royalestats.utilities.HttpManager
import es.dmoral.toasty.Toasty
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.joda.time.DateTimeZone
import org.joda.time.LocalTime
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.select.Elements
import java.io.IOException

class ShopFragment : Fragment() {

    /**
     * Backing lists handed to the adapters; refreshes clear and refill them in place rather than
     * reassigning, so each adapter keeps seeing the same list.
     */
    private lateinit var dailyItems: ArrayList<ShopItem>
    private lateinit var weeklyItems: ArrayList<ShopItem>

    private lateinit var dailyItemAdapter: ShopItemAdapter
    private lateinit var weeklyItemAdapter: ShopItemAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_shop, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // One dialog instance is shared by both adapters.
        val shopItemDialog =
            ShopItemDialog(context!!)

        dailyItems = ArrayList()
        dailyItemAdapter = ShopItemAdapter(dailyItems, shopItemDialog, context!!)
        // Daily items are laid out three per row, weekly items two per row.
        val dailyItemRVManager: RecyclerView.LayoutManager = GridLayoutManager(context, 3)
        view.findViewById<RecyclerView>(R.id.dailyItemRecyclerView).apply {
            layoutManager = dailyItemRVManager
            adapter = dailyItemAdapter
        }
        weeklyItems = ArrayList()
        weeklyItemAdapter = ShopItemAdapter(weeklyItems, shopItemDialog, context!!)
        val weeklyItemRVManager: RecyclerView.LayoutManager = GridLayoutManager(context, 2)
        view.findViewById<RecyclerView>(R.id.weeklyItemRecyclerView).apply {
            layoutManager = weeklyItemRVManager
            adapter = weeklyItemAdapter
        }
        // Exceptions thrown synchronously by refreshShopItems are dropped here; parse and network
        // failures arrive later through the callback and error instead.
        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            try {
                refreshShopItems()
            } catch (e : Exception) {
            }
        }
        // The spinner starts on; only a successful refresh or error turns it off.
        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
    }

    /**
     * Called from the HTTP callback, so the toast and spinner change are posted to the UI thread;
     * when the fragment has no activity, nothing is shown.
     */
    fun error(error: String) {
        activity?.runOnUiThread {
            Toasty.error(context!!, error, Toast.LENGTH_LONG).show()
            view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }
    }

    private fun refreshShopItems() {
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
        // The request is asynchronous: this method returns at once and the results are handled in
        // the callback below.
        HttpManager.get(
            Endpoint.STORMSHIELD_SALES.url,
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    this@ShopFragment.error("No internet connection")
                }

                override fun onResponse(call: Call?, response: Response?) {
                    // This callback can run off the UI thread, which is why every view and list
                    // change below is posted through runOnUiThread.
                    val doc = Jsoup.parse(response!!.body()!!.string())

                    // Each attribute has a CSS query and an ownText flag; every flag in this set
                    // is false, so names and costs come from text(), which includes child text.
                    val selectorsJSON = JsonParser().parse(
                        "{\"stormShieldSalesSelector\":{\"shopItem\":{\"background\":{\"ownText\":false,\"query\":\".card-with-image\"},\"cost\":{\"ownText\":false,\"query\":\".price\"},\"image\":{\"ownText\":false,\"query\":\"img\"},\"name\":{\"ownText\":false,\"query\":\"strong\"}},\"shopItemsContainer\":{\"ownText\":false,\"query\":\".post\"}}}"
                    )
                    val shopItemSelectors =
                        selectorsJSON.asJsonObject.getAsJsonObject("stormShieldSalesSelector")
                    val shopItemSelector = shopItemSelectors.get("shopItem").asJsonObject
                    val shopItemContainerSelector =
                        shopItemSelectors.get("shopItemsContainer").asJsonObject
                    val shopItemContainerQuery = shopItemContainerSelector.get("query").asString
                    val shopItemContainers = doc.select(shopItemContainerQuery)
                    // Only the first two matched containers are kept, in document order: the first
                    // is read as weekly, the second as daily.
                    val limited = shopItemContainers.take(2)
                    val isolatedShopItemContainers = Elements(limited)
                    // Both the weekly and the daily container are needed
                    if (isolatedShopItemContainers.size < 2) {
                        this@ShopFragment.error("The servers are a bit busy at the moment. Try again in a few seconds.")
                        return
                    }

                    val dailyItemContainer = isolatedShopItemContainers[1]
                    val weeklyItemContainer = isolatedShopItemContainers[0]

                    // Returns one string per element that the attribute's query matches inside the
                    // container, in document order: the absolute src URL for images, the second
                    // class name for backgrounds, and the element text otherwise.
                    fun getAttributeValues(attribute: String, itemContainer: Element): ArrayList<String> {
                        val attributeSelector = shopItemSelector.getAsJsonObject(attribute)
                        val useOwnText = attributeSelector.get("ownText").asBoolean
                        val attributes = itemContainer.select(attributeSelector.get("query").asString)
                        val attributeValues = ArrayList<String>()
                        attributes.forEach {
                            val value = when {
                                attribute == "image" -> it.absUrl("src")
                                // Takes the element's second class as the rarity, e.g.
                                // "rarity--epic". An element with a single class throws here, and
                                // the error is shown.
                                attribute == "background" -> it.className().split(" ".toRegex())[1]
                                useOwnText -> it.ownText()
                                else -> it.text()
                            }
                            attributeValues.add(value)
                        }
                        return attributeValues
                    }

                    fun getDailyValues(attribute: String): ArrayList<String> =
                        getAttributeValues(attribute, dailyItemContainer)

                    fun getWeeklyValues(attribute: String): ArrayList<String> =
                        getAttributeValues(attribute, weeklyItemContainer)

                    // Pairs the four lists by index, with names setting the count. If the costs,
                    // images or backgrounds list is shorter, indexing throws and the catch below
                    // shows the error; extra entries in those lists are ignored.
                    fun toShopItems(
                        names: ArrayList<String>,
                        costs: ArrayList<String>,
                        images: ArrayList<String>,
                        backgrounds: ArrayList<String>
                    ): ArrayList<ShopItem> {
                        val items = ArrayList<ShopItem>()
                        for (i in names.indices) {
                            val name = names[i]
                            // Keeps digits only, so "1,500" becomes 1500. A cost with no digits
                            // throws NumberFormatException, and the error is shown.
                            val cost = Integer.parseInt(costs[i].replace("\\D".toRegex(), ""))
                            val image = images[i]
                            val background = backgrounds[i]
                            // Only the exact class names listed get their own gradient; any other
                            // value, such as "rarity--uncommon", falls back to the uncommon
                            // gradient.
                            val backgroundRes = when (background) {
                                "rarity--legendary" -> R.drawable.shopgradient_legendary
                                "rarity--epic" -> R.drawable.shopgradient_epic
                                "rarity--rare" -> R.drawable.shopgradient_rare
                                else -> R.drawable.shopgradient_uncommon
                            }
                            items.add(ShopItem(name, cost, image, backgroundRes))
                        }
                        return items
                    }
                    // All parsing sits inside this try, so a page that lays out differently ends
                    // in the busy message instead of an exception escaping the callback.
                    try {
                        val dailyItemNames = getDailyValues("name")
                        val dailyItemCosts = getDailyValues("cost")
                        val dailyItemImages = getDailyValues("image")
                        val dailyItemBackgrounds = getDailyValues("background")

                        val newDailyItems =
                            toShopItems(
                                dailyItemNames,
                                dailyItemCosts,
                                dailyItemImages,
                                dailyItemBackgrounds
                            )
                        val weeklyItemNames = getWeeklyValues("name")
                        val weeklyItemCosts = getWeeklyValues("cost")
                        val weeklyItemImages = getWeeklyValues("image")
                        val weeklyItemBackgrounds = getWeeklyValues("background")

                        val newWeeklyItems =
                            toShopItems(
                                weeklyItemNames,
                                weeklyItemCosts,
                                weeklyItemImages,
                                weeklyItemBackgrounds
                            )

                        // These lists back the adapters, so they are refilled on the UI thread, right
                        // before the adapters are notified.
                        activity?.runOnUiThread {
                            dailyItems.clear()
                            dailyItems.addAll(newDailyItems)
                            weeklyItems.clear()
                            weeklyItems.addAll(newWeeklyItems)
                            dailyItemAdapter.notifyDataSetChanged()
                            weeklyItemAdapter.notifyDataSetChanged()

                            view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                                false
                            // Only a successful refresh reaches this point, so failed loads are
                            // never counted as usage.
                            AdManager.showAdMaybe(activity!!, 1000)
                            AdManager.incrementUsage()
                        }
                    } catch (e: Exception) {
                        // A card or a cost that the page lays out differently
                        this@ShopFragment.error("The servers are a bit busy at the moment. Try again in a few seconds.")
                    }
                }
            },
            gzipped = true
        )
    }

    /**
     * Runs as the pager shows or hides this page; it only acts on becoming visible.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // A hint that comes before onViewCreated is skipped: the lists and the timer need the view.
        if (isVisibleToUser && view != null) {
            // A non-empty weekly list means the items were already loaded, so a return visit also
            // counts as usage.
            if (weeklyItems.isNotEmpty()) {
                AdManager.showAdMaybe(activity!!, 1000)
                AdManager.incrementUsage()
            }

            // Restarted on each visit so the countdown matches the current time.
            updateTimers()

            if (context != null)
                EventManager.logEvent("shopfragment_visit", context!!)

            activity?.run { title = "Shop" }
            // Loads only when the daily list exists and is empty, so a return visit reuses the
            // loaded items; swipe-to-refresh is the way to reload them.
            if (!::dailyItems.isInitialized || dailyItems.isNotEmpty())
                return
            try {
                refreshShopItems()
            } catch (e : Exception) {
            }
        }
    }

    // Counts down to the next 01:00 London time
    private fun updateTimers() {
        // Milliseconds since midnight in London, from 0 to 86,399,999.
        val londonMillis = LocalTime.now(DateTimeZone.forID("Europe/London")).millisOfDay().get()
        // Time left until 01:00 today. For example, at 00:30 this is 3,600,000 - 1,800,000 =
        // 1,800,000, which is 30 minutes.
        val diffMillis = 3600000 - londonMillis
        // Once 01:00 has passed, the count runs to 01:00 tomorrow. At 13:00: 86,400,000 -
        // 46,800,000 + 3,600,000 = 43,200,000, which is 12 hours. At exactly 01:00 the result is a
        // full day.
        val diff =
            if (diffMillis <= 0) 86400000 - londonMillis + 3600000
            else diffMillis
        // CountdownView.start takes the remaining time in milliseconds.
        view!!.findViewById<CountdownView>(R.id.dailyTimer).start(diff.toLong())
    }
}

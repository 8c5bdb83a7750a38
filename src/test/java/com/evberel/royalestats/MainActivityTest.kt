/*
 * Tests MainActivity as a whole against the stub server. It covers first-launch topic
 * subscriptions, the drawer's nine pages and their titles, and the news list with refresh and
 * reader. It also covers the error toasts for an unreachable or failing server, opening an account
 * from a link, the map, tweets and settings pages, and the interstitial ad's gate.
 */
package com.evberel.royalestats

import android.content.Intent
import android.net.Uri
import android.support.design.widget.NavigationView
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.SwitchCompat
import android.webkit.WebView
import com.evberel.royalestats.activities.FMAccountActivity
import com.evberel.royalestats.activities.MainActivity
import com.evberel.royalestats.activities.ReadNewsItemActivity
import com.evberel.royalestats.fragments.main.ItemsFragment
import com.evberel.royalestats.fragments.main.LeaderboardsFragment
import com.evberel.royalestats.fragments.main.LeaksFragment
import com.evberel.royalestats.fragments.main.MapFragment
import com.evberel.royalestats.fragments.main.SearchFragment
import com.evberel.royalestats.fragments.main.ShopFragment
import com.evberel.royalestats.fragments.main.SettingsFragment
import com.evberel.royalestats.fragments.main.TweetsFragment
import com.evberel.royalestats.models.FMAccount
import com.evberel.royalestats.utilities.AdManager
import com.evberel.royalestats.utilities.HttpManager
import com.evberel.royalestats.views.MapView
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.messaging.FirebaseMessaging
import com.malinskiy.superrecyclerview.SuperRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {

    private fun newsList(activity: MainActivity) =
            activity.findViewById<SuperRecyclerView>(R.id.superRecyclerView).recyclerView

    @Test
    fun startShowsNewsAndSubscribesToTopicsOnFirstLaunchOnly() {
        val activity = startMain()
        assertEquals("News", activity.title)
        assertEquals(setOf("news", "leaks"), FirebaseMessaging.getInstance().topics)

        // Cleared so the second launch's subscriptions, if any, would show; an empty set means
        // only the first launch subscribes.
        FirebaseMessaging.getInstance().topics.clear()
        startMain()
        assertTrue(FirebaseMessaging.getInstance().topics.isEmpty())
    }

    @Test
    fun drawerShowsEachPageWithItsTitle() {
        val activity = startMain()
        val pages = listOf(R.id.navigation_news to "News", R.id.navigation_search to "Search Player",
                R.id.navigation_leaderboards to "Leaderboard PC Solo Wins", R.id.navigation_weapongroups to "Items",
                R.id.navigation_map to "Map", R.id.navigation_shop to "Shop", R.id.navigation_leaks to "Leaks",
                R.id.navigation_tweets to "Tweets", R.id.navigation_settings to "Settings")
        // The menu has one item per pager page, nine in all.
        assertEquals(9, activity.findViewById<NavigationView>(R.id.navigationView).menu.size())
        // Walking backwards checks that each jump lands on its own page: index 0 is Settings at
        // pager item 8, and index 8 is News at item 0.
        pages.reversed().forEachIndexed { index, (itemId, title) ->
            drawerTo(activity, itemId)
            assertEquals(8 - index, activity.findViewById<ViewPager>(R.id.mainViewPager).currentItem)
            assertEquals(title, activity.title.toString())
        }
    }

    @Test
    fun newsListsTheArticlesAndOpensOne() {
        val activity = startMain()
        val rows = waitFor("the news") { rows(newsList(activity)).takeIf { it.size == 3 } }
        assertEquals(listOf("Season 5 Patch Notes", "Playground Mode Returns", "Summer Skirmish Week 3"),
                rows.map { it.findViewById<android.widget.TextView>(R.id.title).text.toString() })

        // A pull to refresh fetches the same page again, which replaces the list.
        val swipe = activity.findViewById<SuperRecyclerView>(R.id.superRecyclerView).swipeToRefresh
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Calling the private listener skips the swipe gesture, so the page's own handler must
        // turn refreshing on.
        assertTrue(swipe.isRefreshing)
        waitFor("the refresh") { (!swipe.isRefreshing).takeIf { it } }
        assertEquals(3, newsList(activity).adapter!!.itemCount)

        rows[0].performClick()
        // The tap only records the intent; the reader is then built from it by hand.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ReadNewsItemActivity::class.java.name, intent.component!!.className)
        val reader = start(ReadNewsItemActivity::class.java, intent)
        assertEquals("Season 5 Patch Notes", reader.title)
        // The reader shows the article through loadDataWithBaseURL, so its HTML is read from the
        // shadow rather than from a URL.
        val page = shadowOf(reader.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL
        assertTrue(page.data.contains("<h1>Season 5 Patch Notes</h1><p>New locations"))
    }

    @Test
    fun newsShowsTheErrorToastWhenTheServerIsUnreachable() {
        // Nothing answers at this address, so the connection fails before any HTTP status.
        System.setProperty(HttpManager.SERVER_PROPERTY, "http://127.0.0.1:1")
        val news = startMain().findViewById<SuperRecyclerView>(R.id.superRecyclerView)
        // The refresh spinner must stop even though the request failed.
        waitFor("the failed refresh") { (!news.swipeToRefresh.isRefreshing).takeIf { it } }
        assertTrue(ShadowToast.showedToast("No internet connection"))
    }

    @Test
    fun pagesShowAnErrorWhenTheServerAnswersWithAnErrorStatus() {
        // route keeps the base path, so every request now goes under /moved, where the stub
        // answers with an error status.
        System.setProperty(HttpManager.SERVER_PROPERTY, "${server.url}/moved")
        val busy = "The servers are a bit busy at the moment. Try again in a few seconds."
        val activity = startMain()
        waitFor("the news error") { ShadowToast.showedToast(busy).takeIf { it } }
        assertFalse(activity.findViewById<SuperRecyclerView>(R.id.superRecyclerView).swipeToRefresh.isRefreshing)
        for (page in listOf(R.id.navigation_weapongroups, R.id.navigation_leaks)) {
            // Reset so that each page's toast is checked on its own, not the news page's earlier
            // one.
            ShadowToast.reset()
            drawerTo(activity, page)
            waitFor("the error on ${activity.title}") { ShadowToast.showedToast(busy).takeIf { it } }
        }
    }

    @Test
    fun pagesMarkedVisibleBeforeTheirViewExistsSkipTheHint() {
        startMain()
        // As a pager does for its first page, before the page is added
        for (page in listOf(SearchFragment(), LeaderboardsFragment(), ItemsFragment(), ShopFragment(), LeaksFragment()))
            // No assertion: the test passes when setting the hint on a fragment with no view or
            // context throws nothing.
            page.userVisibleHint = true
    }

    @Test
    fun openedLinkOpensThatPlayersAccount() {
        val activity = startMain(Intent(Intent.ACTION_VIEW, Uri.parse("http://stats-share.example?user=StormChaser")))
        assertEquals("StormChaser", startedAccount(activity, FMAccountActivity::class.java, FMAccount::class.java).name)
    }

    @Test
    fun mapTweetsAndSettingsPages() {
        val activity = startMain()
        drawerTo(activity, R.id.navigation_map)
        // The map page's root view is the MapView.
        assertTrue(page<MapFragment>(activity) is MapView)

        drawerTo(activity, R.id.navigation_tweets)
        assertEquals(TweetsFragment.TIMELINE_URL,
                shadowOf(page<TweetsFragment>(activity) as WebView).lastLoadedUrl)

        drawerTo(activity, R.id.navigation_settings)
        val news = page<SettingsFragment>(activity).findViewById<SwitchCompat>(R.id.newsSwitch)
        assertTrue(news.isChecked)
        news.performClick()
        // Each click toggles the switch and runs its listener, so news is unsubscribed and then
        // subscribed again.
        assertEquals(setOf("leaks"), FirebaseMessaging.getInstance().topics)
        news.performClick()
        assertEquals(setOf("leaks", "news"), FirebaseMessaging.getInstance().topics)
    }

    @Test
    fun interstitialShowsAfterEnoughUsesOnlyWhenPermitted() {
        val activity = startMain()
        // Counts the ads shown during four round trips to the Items page, taken as the growth of
        // the shown list, since that list keeps earlier ads.
        fun visitItemsFourTimes(): Int {
            val before = InterstitialAd.shown.size
            repeat(4) {
                drawerTo(activity, R.id.navigation_weapongroups)
                drawerTo(activity, R.id.navigation_news)
            }
            // Advances the clock 1.1 s so that a delayed show posted by AdManager.showAdMaybe can
            // run.
            idle(1100)
            return InterstitialAd.shown.size - before
        }
        assertTrue(AdManager.permissionToShow)
        assertTrue(visitItemsFourTimes() > 0)

        AdManager.setPermissionToShow(false)
        // With permission off, showAdMaybe returns before posting, and any show already posted
        // rechecks it, so no ad appears.
        assertEquals(0, visitItemsFourTimes())
    }
}

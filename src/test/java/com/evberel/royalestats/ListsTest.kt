/*
 * Drives the list pages against the stub server's data. It covers the leaderboard with its
 * configuration and player dialogs, the item groups with one item's stats, the shop with its
 * countdown, and the leaks list. Each test waits until the expected row count appears, then
 * compares the rows' texts with the stub's data.
 */
package com.evberel.royalestats

import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import cn.iwgang.countdownview.CountdownView
import com.evberel.royalestats.activities.OldAccountActivity
import com.evberel.royalestats.fragments.main.ItemsFragment
import com.evberel.royalestats.fragments.main.LeaderboardsFragment
import com.evberel.royalestats.fragments.main.LeaksFragment
import com.evberel.royalestats.fragments.main.ShopFragment
import com.evberel.royalestats.models.OldAccount
import com.malinskiy.superrecyclerview.SuperRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ListsTest : AppTest() {

    /**
     * One list of texts per row: rank, name and the sorted value.
     */
    private fun leaderboardRows(list: RecyclerView) = rows(list).map { texts(it) }

    @Test
    fun leaderboardConfiguresAndOpensAPlayer() {
        val activity = startMain()
        drawerTo(activity, R.id.navigation_leaderboards)
        val list = page<LeaderboardsFragment>(activity).findViewById<RecyclerView>(R.id.recyclerView)
        // The default title is PC, solo and wins, so the rows are ranked by wins, highest first.
        assertEquals(listOf(listOf("#1", "Old Timer", "Wins: 30"), listOf("#2", "LlamaLord", "Wins: 20"),
                listOf("#3", "BushCamper", "Wins: 10")),
                waitFor("the leaderboard") { leaderboardRows(list).takeIf { it.size == 3 } })

        page<LeaderboardsFragment>(activity).findViewById<android.view.View>(R.id.fab).performClick()
        val config = latestDialog()
        // Spinner index 2 gives Squad and index 3 gives Top 3, as the title check after OK shows.
        config.findViewById<Spinner>(R.id.gameModeSpinner).setSelection(2)
        config.findViewById<Spinner>(R.id.sortingTypeSpinner).setSelection(3)
        config.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Leaderboard PC Squad Top 3", activity.title)
        // Waiting for a two-row list whose values start with Top keeps the old three-row wins list
        // from matching.
        assertEquals(listOf(listOf("#1", "Old Timer", "Top 3: 150"), listOf("#2", "LlamaLord", "Top 3: 120")),
                waitFor("the squad leaderboard") { leaderboardRows(list).takeIf { it.size == 2 && it[0][2].startsWith("Top") } })

        // The second row's player is confirmed in a dialog before their account screen opens.
        rows(list)[1].performClick()
        assertTrue(dialogTexts().contains("Do you want to view LlamaLord's profile?"))
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The started intent carries the account as JSON, decoded here as an OldAccount.
        assertEquals("LlamaLord", startedAccount(activity, OldAccountActivity::class.java, OldAccount::class.java).name)
    }

    @Test
    fun itemsShowTheGroupsAndAnItemsStats() {
        val activity = startMain()
        drawerTo(activity, R.id.navigation_weapongroups)
        val list = page<ItemsFragment>(activity).findViewById<RecyclerView>(R.id.recyclerView)
        val groups = waitFor("the items") { rows(list).takeIf { it.size == 3 } }
        assertEquals(listOf("Assault Rifles", "Explosives", "Shotguns"), groups.map { texts(it).first() })

        // Each group row holds its name and, at child 1, a nested list of that group's items.
        val rifles = (groups[0] as ViewGroup).getChildAt(1) as RecyclerView
        rows(rifles)[0].performClick()
        val shown = dialogTexts()
        // The message is the shown texts, so a failure lists what the dialog did contain.
        assertTrue(shown.toString(), shown.containsAll(listOf("Scar", "Legendary", "Rarity", "72", "Headshot damage", "2.1s")))
    }

    @Test
    fun shopShowsDailyAndWeeklyItemsAndCountsDown() {
        val activity = startMain()
        drawerTo(activity, R.id.navigation_shop)
        val shop = page<ShopFragment>(activity)
        val daily = waitFor("the shop") { rows(shop.findViewById(R.id.dailyItemRecyclerView)).takeIf { it.size == 3 } }
        // Names and prices alternate, one row after another.
        assertEquals(listOf("Drift", "2000", "Lynx", "1500"),
                rows(shop.findViewById(R.id.weeklyItemRecyclerView)).flatMap { texts(it) })

        daily[0].performClick()
        assertTrue(dialogTexts().containsAll(listOf("Scout", "800")))

        val timer = shop.findViewById<CountdownView>(R.id.dailyTimer)
        val remaining = timer.remainTime
        // The remaining time is in milliseconds and must lie within one day.
        assertTrue(remaining in 1..86400000)
        // Advancing the looper clock by 2 s has to let the countdown tick down.
        idle(2000)
        assertTrue(timer.remainTime < remaining)
    }

    @Test
    fun leaksListNewestFirstAndOpenOne() {
        val activity = startMain()
        drawerTo(activity, R.id.navigation_leaks)
        // The leaks page's root view is itself the SuperRecyclerView.
        val list = page<LeaksFragment>(activity) as SuperRecyclerView
        val leaks = waitFor("the leaks") { rows(list.recyclerView).takeIf { it.size == 3 } }
        assertEquals(listOf("New shotgun stats leaked", "Upcoming map changes", "Unreleased glider found in the files"),
                leaks.map { it.findViewById<TextView>(R.id.title).text.toString() })

        leaks[1].performClick()
        assertTrue(dialogTexts().contains("Upcoming map changes"))
    }
}

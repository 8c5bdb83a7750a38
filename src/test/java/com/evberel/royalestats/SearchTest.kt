/*
 * Drives the app end to end under Robolectric, starting from a search on the main screen, through
 * helpers inherited from AppTest. One set of tests checks which account activity each name opens
 * and what that screen shows. Others cover how a failed search is reported, either as a not-found
 * dialog or as a connection toast. The rest cover the share link, the one-time hints and the
 * rating prompt. The tests set system properties for the server address and password, and the
 * analytics events are kept on one shared instance.
 */
package com.evberel.royalestats

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.design.widget.TabLayout
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.Spinner
import com.evberel.royalestats.activities.AccountActivity
import com.evberel.royalestats.activities.FMAccountActivity
import com.evberel.royalestats.activities.InstructionsActivity
import com.evberel.royalestats.activities.OldAccountActivity
import com.evberel.royalestats.utilities.HttpManager
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.firebase.analytics.FirebaseAnalytics
import com.kobakei.ratethisapp.RateThisApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class SearchTest : AppTest() {

    /**
     * Reads the tab titles in order; the !! fails the test when the screen has no tab layout.
     */
    private fun tabs(activity: Activity): List<String> {
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)!!
        return (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }

    /**
     * Walks the tree depth first, root before children, and collects every match. findViewById
     * would stop at the first one, while each tab page has its own rank view.
     */
    private fun viewsWithId(view: View, id: Int): List<View> =
            (if (view.id == id) listOf(view) else emptyList()) +
                    ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { viewsWithId(group.getChildAt(it), id) } } ?: emptyList())

    /**
     * Counts only views that are on screen, each holding exactly one text; the set ignores order
     * and repeats.
     */
    private fun ranks(activity: Activity) =
            viewsWithId(activity.window.decorView, R.id.rankValue).filter { it.isShown }.map { texts(it).single() }.toSet()

    @Test
    fun playerKnownToTheStatsSiteOpensItsOverviews() {
        val main = startMain()
        // A lower-case name still finds the stats site's account.
        val intent = search("stormchaser", main)
        assertEquals(FMAccountActivity::class.java.name, intent.component!!.className)

        val activity = start(FMAccountActivity::class.java, intent)
        idle()
        val spinner = activity.findViewById<Spinner>(R.id.overviewSpinner)!!
        assertEquals(listOf("Lifetime (PC)", "Season 5 (PC)", "Season 4 (PC)"),
                (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        assertEquals(listOf("total", "solo", "duo", "squad"), tabs(activity))
        // Four tabs give three ranks, because the total has none.
        assertEquals(setOf("#5,120", "#8,800", "#12,040"), ranks(activity))

        // Index 2 is Season 4, which has no squad mode.
        spinner.setSelection(2)
        idle()
        assertEquals(listOf("total", "solo", "duo"), tabs(activity))
        assertEquals(setOf("#9,900", "#15,000"), ranks(activity))

        val box = main.findViewById<AutoCompleteTextView>(R.id.searchBox)!!
        // Clicking the box lists recent names, and the search was stored in the site's casing.
        box.performClick()
        assertEquals("StormChaser", box.adapter.getItem(0))
    }

    @Test
    fun specialNameSignsInAndOpensAccountWithLifetimeFirst() {
        val intent = search("ninja")
        assertEquals(AccountActivity::class.java.name, intent.component!!.className)
        val activity = start(AccountActivity::class.java, intent)
        assertEquals(listOf("Lifetime", "Solo", "Duo", "Squad"), tabs(activity))
        assertEquals("PC", texts(activity.findViewById(R.id.accountPlatformView)).single())
    }

    @Test
    fun nameKnownOnlyToTheAppsServerOpensItsSections() {
        val intent = search("Old Timer")
        assertEquals(OldAccountActivity::class.java.name, intent.component!!.className)
        val activity = start(OldAccountActivity::class.java, intent)
        assertEquals(listOf("Lifetime", "Solo", "Squad", "Duo"), tabs(activity))
        assertEquals("Old Timer", texts(activity.findViewById(R.id.accountNameView)).single())
    }

    /**
     * Searches from the drawer's search page and waits for the search to end. The button stays
     * disabled while the search runs, so its re-enabling marks the end.
     */
    private fun searchExpectingNoAccount(name: String): com.evberel.royalestats.activities.MainActivity {
        val main = startMain()
        drawerTo(main, R.id.navigation_search)
        main.findViewById<AutoCompleteTextView>(R.id.searchBox)!!.setText(name)
        val button = main.findViewById<Button>(R.id.searchButton)!!
        button.performClick()
        assertFalse(button.isEnabled)
        // takeIf yields null until the button is enabled again.
        waitFor("the end of the search") { button.isEnabled.takeIf { it } }
        idle()
        return main
    }

    @Test
    fun unknownOrEmptyNameShowsTheInstructionsDialog() {
        // The empty name takes the same path as an unknown one.
        for (name in listOf("Nobody Here", "")) {
            ShadowAlertDialog.reset()
            val main = searchExpectingNoAccount(name)
            assertTrue(latestDialog().isShowing)
            assertTrue(dialogTexts().contains("Account not found"))
            latestDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(InstructionsActivity::class.java.name, intent.component!!.className)
            assertTrue(texts(start(InstructionsActivity::class.java, intent).window.decorView)
                    .any { it.contains("Epic account name") })
        }
    }

    @Test
    fun searchChainTellsConnectionErrorsFromUnknownNames() {
        // A special name the sign-in service doesn't know, and a refused sign-in, both fall through.
        for (name in listOf("Dark", "Ninja")) {
            // The password is cleared only on the second pass, so Dark runs with sign-in allowed.
            if (name == "Ninja") System.clearProperty("fortniteapi.password")
            ShadowAlertDialog.reset()
            searchExpectingNoAccount(name)
            assertTrue(name, latestDialog().isShowing)
        }
        // Nothing normally listens on port 1 of the loopback address, so requests to this server
        // fail to connect.
        System.setProperty(HttpManager.SERVER_PROPERTY, "http://127.0.0.1:1")
        for (name in listOf("Ninja", "Old Timer")) {
            ShadowAlertDialog.reset()
            ShadowToast.reset()
            // Setting the password again on each pass keeps Ninja's sign-in from being refused, so
            // the failure is the connection.
            System.setProperty("fortniteapi.password", "stub-password")
            searchExpectingNoAccount(name)
            // A connection failure gives a toast and no not-found dialog.
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
            assertTrue(ShadowToast.showedToast("No internet connection."))
        }
    }

    @Test
    fun shareSendsTheLinkFromEachAccountScreen() {
        val main = startMain()
        for ((name, type, link) in listOf(
                Triple("StormChaser", FMAccountActivity::class.java, "stats-share.example"),
                Triple("Ninja", AccountActivity::class.java, "player-stats.example"),
                Triple("Old Timer", OldAccountActivity::class.java, "app.example"))) {
            // A name with signs that a link's query gives a meaning to
            val shown = "$name & #1+"
            // Rewrites the name inside the serialised account that the activity reads.
            val intent = search(name, main).apply { putExtra("account", getStringExtra("account")!!.replace(name, shown)) }
            @Suppress("UNCHECKED_CAST")
            val activity = start(type as Class<Activity>, intent)
            shadowOf(activity).clickMenuItem(R.id.shareItem)
            val chooser = waitFor("the chooser") { shadowOf(activity).nextStartedActivity }
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            assertTrue(text, text.startsWith("Check out $shown's stats here (Fortnite Battle Royale): https://"))
            // The text ends in the share link. Its link parameter holds the inner link, whose host
            // names the data source and whose user parameter must give back the name unchanged.
            val shared = Uri.parse(Uri.parse(text.substringAfter("): ")).getQueryParameter("link"))
            assertEquals(link, shared.host)
            assertEquals(shown, shared.getQueryParameter("user"))
        }
    }

    private fun hints(activity: Activity): List<TapTargetView> {
        // Idles first so that hints posted with a delay are present; a hint is added straight to
        // the decor view, so only its direct children are searched.
        idle(300)
        val decor = activity.window.decorView as ViewGroup
        return (0 until decor.childCount).mapNotNull { decor.getChildAt(it) as? TapTargetView }
    }

    @Test
    fun introShowsOnceAndRateDialogOnceThresholdsPass() {
        val intent = search("StormChaser")
        val first = start(FMAccountActivity::class.java, intent)
        // The first launch shows one hint at a time: the season hint, then the share hint once its
        // target is tapped.
        val hint = hints(first).single()
        assertEquals("Change the season by clicking here", hint.target.title)
        hint.targetArea.performClick()
        assertEquals("Share this player's statistics with your friends!", hints(first).single().target.title)
        // A second launch shows no hints.
        assertTrue(hints(start(FMAccountActivity::class.java, intent)).isEmpty())
        val ninja = search("Ninja")
        // The account screen shows only the share hint, and it too shows once.
        assertEquals("Share this player's statistics with your friends!",
                hints(start(AccountActivity::class.java, ninja)).single().target.title)
        assertTrue(hints(start(AccountActivity::class.java, ninja)).isEmpty())

        ShadowAlertDialog.reset()
        idle(2600)
        // The thresholds are not yet met, so no rating dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Sets the launch count to the threshold and the first launch INSTALL_DAYS+1 days back, at
        // 86,400,000 ms a day.
        RuntimeEnvironment.getApplication().getSharedPreferences(RateThisApp.PREFERENCES, 0).edit()
                .putInt(RateThisApp.KEY_LAUNCH_TIMES, RateThisApp.LAUNCH_TIMES)
                .putLong(RateThisApp.KEY_FIRST_LAUNCH, System.currentTimeMillis() - (RateThisApp.INSTALL_DAYS + 1) * 86400000L)
                .apply()
        // getInstance hands back one shared instance, so its events pile up across screens;
        // clearing them leaves only this launch's events.
        val events = FirebaseAnalytics.getInstance(first).events
        events.clear()
        start(FMAccountActivity::class.java, intent)
        idle(2600)
        assertTrue(dialogTexts().contains("Rate this app"))
        assertTrue(events.any { it.first == "fmaccountactivity_askrating" })
    }
}

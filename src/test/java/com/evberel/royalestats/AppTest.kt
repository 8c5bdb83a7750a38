/*
 * Shared base for the Robolectric tests. Before each test it points HttpManager at one stub
 * server, sets the sign-in properties FortniteAPI reads, and clears the recorded topics. Tests
 * start MainActivity, drive it through the drawer and pump the main looper with idle. They poll
 * with waitFor until asynchronous results reach the views, then read rows, texts, dialogs and
 * started intents through the helpers.
 */
package com.evberel.royalestats

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.TextView
import com.evberel.royalestats.activities.MainActivity
import com.evberel.royalestats.stubs.StubServer
import com.evberel.royalestats.utilities.HttpManager
import com.google.firebase.messaging.FirebaseMessaging
import com.squareup.picasso.PicassoProvider
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/**
 * Runs the app under Robolectric against the stub server, as the start command does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        /**
         * Started on first use and then shared by every test in this process, so its url stays the
         * same between tests.
         */
        val server: StubServer by lazy { StubServer.start() }
    }

    @Before
    fun startServer() {
        // Set again before every test, since some tests point the property at another address.
        System.setProperty(HttpManager.SERVER_PROPERTY, server.url)
        mapOf("email" to "player@royalestats.test", "password" to "stub-password",
                "launcherClient" to "stub-launcher-client", "gameClient" to "stub-game-client")
                .forEach { (key, value) -> System.setProperty("fortniteapi.$key", value) }
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        FirebaseMessaging.getInstance().topics.clear()
    }

    /**
     * idleFor advances the looper's clock by millis and runs each task that falls due; with 0 it
     * runs only what is already due.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Polls up to 200 times, 25 ms apart, and returns the first non-null value. A RuntimeException
     * counts as not ready, such as the NullPointerException rows throws while a row is not laid
     * out.
     */
    fun <T> waitFor(what: String, value: () -> T?): T {
        repeat(200) {
            idle()
            try {
                value()?.let { return it }
            } catch (e: RuntimeException) {
            }
            Thread.sleep(25)
        }
        // fail throws, but Kotlin sees a Unit call, so the throw lets the function type-check as
        // returning T.
        fail("Timed out waiting for $what")
        throw AssertionError()
    }

    /**
     * setup runs the activity through create, start and resume, so its first page is on screen
     * when this returns.
     */
    fun startMain(intent: Intent? = null): MainActivity =
            Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    fun <T : Activity> start(type: Class<T>, intent: Intent): T =
            Robolectric.buildActivity(type, intent).setup().get()

    fun drawerTo(activity: MainActivity, itemId: Int) {
        // Fires the item's selection as a tap would, without opening the drawer.
        activity.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(itemId, 0)
        idle()
    }

    inline fun <reified F : Fragment> page(activity: AppCompatActivity): View =
            activity.supportFragmentManager.fragments.filterIsInstance<F>().first().view!!

    /**
     * Needs a laid-out holder at every adapter position; otherwise !! throws, which waitFor treats
     * as not ready.
     */
    fun rows(list: RecyclerView): List<View> =
            (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }

    /**
     * Depth-first, so the texts come in layout order; buttons count, being TextViews.
     */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun dialogTexts(): List<String> = idle().let { texts(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView) }

    fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Waits for the activity to start an account screen of the given type and returns the account it
     * was given.
     */
    fun <T> startedAccount(activity: Activity, screen: Class<out Activity>, model: Class<T>): T {
        val intent = waitFor("the account screen") { shadowOf(activity).nextStartedActivity }
        assertEquals(screen.name, intent.component!!.className)
        return Gson().fromJson(intent.getStringExtra("account"), model)
    }

    /**
     * Types the name into the search page, searches, and returns the activity that the search starts.
     */
    fun search(name: String, activity: MainActivity = startMain()): Intent {
        drawerTo(activity, R.id.navigation_search)
        activity.findViewById<AutoCompleteTextView>(R.id.searchBox).setText(name)
        activity.findViewById<Button>(R.id.searchButton).performClick()
        return waitFor("the account screen of $name") { shadowOf(activity).nextStartedActivity }
    }
}

package com.evberel.royalestats

import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evberel.royalestats.activities.MainActivity
import com.evberel.royalestats.stubs.StubServer
import com.evberel.royalestats.utilities.HttpManager
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, with Robolectric as its host: the stub server runs, HttpManager is pointed at
 * it, MainActivity is created as Android creates the launcher activity, and once the first page has
 * loaded, what the screen shows is printed. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val server = StubServer.start()
        System.setProperty(HttpManager.SERVER_PROPERTY, server.url)
        // Android creates the manifest's providers before any activity; Robolectric only on demand.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("Title: ${activity.title}")
        printTexts(activity.window.decorView)
        server.stop()
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank() && view.getGlobalVisibleRect(Rect())) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

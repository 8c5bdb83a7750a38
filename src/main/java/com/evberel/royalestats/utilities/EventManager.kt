package com.evberel.royalestats.utilities

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Logs the app's analytics events.
 */
object EventManager {

    private var analytics: FirebaseAnalytics? = null

    fun init(context: Context) {
        analytics = FirebaseAnalytics.getInstance(context)
    }

    /**
     * Without a context, as the tasks call it, the event goes to the instance that init set up.
     */
    fun logEvent(name: String, context: Context?, bundle: Bundle? = null) {
        (context?.let { FirebaseAnalytics.getInstance(it) } ?: analytics)?.logEvent(name, bundle)
    }
}

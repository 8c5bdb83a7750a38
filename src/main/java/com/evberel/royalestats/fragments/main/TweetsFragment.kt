/*
 * Loads the game's public tweet timeline into the page's WebView once the view exists. When the
 * page becomes visible, it logs the visit and titles the activity.
 */
package com.evberel.royalestats.fragments.main

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.evberel.royalestats.R
import com.evberel.royalestats.utilities.EventManager

/**
 * The game's official tweets: their public timeline in a WebView.
 */
class TweetsFragment : Fragment() {

    companion object {
        /**
         * Public so the tests can compare it with the URL the WebView last loaded.
         */
        const val TIMELINE_URL = "https://twitter.com/FortniteGame"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_tweets, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<WebView>(R.id.webView).apply {
            // Set before loadUrl, so the timeline is loaded with scripts allowed.
            settings.javaScriptEnabled = true
            loadUrl(TIMELINE_URL)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            context?.let { EventManager.logEvent("tweetsfragment_visit", it) }
            activity?.title = "Tweets"
        }
    }
}

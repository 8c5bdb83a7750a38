// Stand-in for the AdMob interstitial (Google's ad service can't be reached here): an ad loads at
// once, and showing it records the show and reports it opened and closed.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

object MobileAds {
    var isInitialized = false
        private set

    fun initialize(context: Context) {
        isInitialized = true
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdOpened() {}
    open fun onAdClosed() {}
}

class InterstitialAd(private val context: Context) {

    var adListener: AdListener? = null
    var isLoaded = false
        private set

    /**
     * Reports the ad loaded on the main thread, as the real one does.
     */
    fun loadAd() {
        Handler(Looper.getMainLooper()).post {
            isLoaded = true
            adListener?.onAdLoaded()
        }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        shown.add(context.javaClass.simpleName)
        adListener?.onAdOpened()
        adListener?.onAdClosed()
    }

    companion object {
        /**
         * The class name of the context of every ad shown, in order.
         */
        val shown = mutableListOf<String>()
    }
}

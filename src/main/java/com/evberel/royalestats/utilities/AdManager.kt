package com.evberel.royalestats.utilities

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

/**
 * The app's one interstitial ad: loaded ahead, and shown only while the pages and tasks permit it.
 */
object AdManager {

    /**
     * showAdMaybe offers an ad on every third counted use.
     */
    private const val USES_PER_AD = 3

    private var interstitialAd: InterstitialAd? = null
    private var permission = false
    private var showWhenLoaded = false
    private var usage = 0

    val permissionToShow: Boolean
        get() = permission

    fun setPermissionToShow(permitted: Boolean) {
        permission = permitted
    }

    fun isAdmobInit() = interstitialAd != null

    fun isAdmobLoaded() = interstitialAd?.isLoaded == true

    fun initAdmob(activity: Activity) {
        MobileAds.initialize(activity)
        interstitialAd = InterstitialAd(activity).apply {
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    if (showWhenLoaded) {
                        showWhenLoaded = false
                        showAd()
                    }
                }

                // The next ad is loaded as soon as this one is closed.
                override fun onAdClosed() = loadAdmobAd()
            }
        }
    }

    fun loadAdmobAd() {
        interstitialAd?.loadAd()
    }

    fun showAd() {
        interstitialAd?.takeIf { it.isLoaded }?.show()
    }

    fun loadAdThenShow() {
        if (isAdmobLoaded()) showAd()
        else {
            showWhenLoaded = true
            loadAdmobAd()
        }
    }

    fun incrementUsage() {
        usage++
    }

    /**
     * Shows an ad after the delay when permitted and the use count has reached the next multiple
     * of USES_PER_AD.
     */
    fun showAdMaybe(activity: Activity, delayMs: Long) {
        if (!permission || usage == 0 || usage % USES_PER_AD != 0) return
        if (!isAdmobInit()) initAdmob(activity)
        Handler(Looper.getMainLooper()).postDelayed({ if (permission) loadAdThenShow() }, delayMs)
    }
}

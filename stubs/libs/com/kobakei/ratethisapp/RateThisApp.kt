// Stand-in for the RateThisApp library (com.kobakei:ratethisapp is not served): counts launches and
// asks for a rating once both the launch count and the days since the first launch pass their
// thresholds, until the user rates or declines.
package com.kobakei.ratethisapp

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

object RateThisApp {

    const val PREFERENCES = "RateThisApp"
    const val KEY_FIRST_LAUNCH = "first_launch"
    const val KEY_LAUNCH_TIMES = "launch_times"
    private const val KEY_OPT_OUT = "opt_out"
    const val INSTALL_DAYS = 7
    const val LAUNCH_TIMES = 10
    private const val DAY_MILLIS = 24L * 60 * 60 * 1000

    @JvmStatic
    fun onCreate(context: Context) {
        val preferences = preferences(context)
        val editor = preferences.edit()
        if (!preferences.contains(KEY_FIRST_LAUNCH)) editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())
        editor.putInt(KEY_LAUNCH_TIMES, preferences.getInt(KEY_LAUNCH_TIMES, 0) + 1).apply()
    }

    /**
     * Shows the rating dialog and returns true once the thresholds are passed, else returns false.
     */
    @JvmStatic
    fun showRateDialogIfNeeded(context: Context): Boolean {
        val preferences = preferences(context)
        val now = System.currentTimeMillis()
        val days = (now - preferences.getLong(KEY_FIRST_LAUNCH, now)) / DAY_MILLIS
        if (preferences.getBoolean(KEY_OPT_OUT, false) ||
                preferences.getInt(KEY_LAUNCH_TIMES, 0) < LAUNCH_TIMES || days < INSTALL_DAYS) return false

        AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, would you mind taking a moment to rate it?")
                .setPositiveButton("Rate now") { _, _ ->
                    optOut(preferences)
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.packageName)))
                    } catch (e: ActivityNotFoundException) {
                    }
                }
                .setNeutralButton("Later") { _, _ -> }
                .setNegativeButton("No, thanks") { _, _ -> optOut(preferences) }
                .show()
        return true
    }

    private fun optOut(preferences: SharedPreferences) = preferences.edit().putBoolean(KEY_OPT_OUT, true).apply()

    private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}

/*
 * Keeps the news and leaks notification switches in the private "settings" preferences. Each
 * change is also applied to the Firebase Messaging topic of the same name, so the stored state and
 * the subscription move together. Visits are logged and the title set when the page becomes
 * visible.
 */
package com.evberel.royalestats.fragments.main

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evberel.royalestats.R
import com.evberel.royalestats.utilities.EventManager
import com.google.firebase.messaging.FirebaseMessaging

/**
 * One switch for each notification topic that MainActivity subscribes to on the first launch.
 */
class SettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val preferences = context!!.getSharedPreferences("settings", Context.MODE_PRIVATE)
        bindTopic(view.findViewById(R.id.newsSwitch), "news", preferences)
        bindTopic(view.findViewById(R.id.leaksSwitch), "leaks", preferences)
    }

    /**
     * Topics start subscribed, as the first launch subscribes to both.
     */
    private fun bindTopic(switch: SwitchCompat, topic: String, preferences: SharedPreferences) {
        // The checked state is set before the listener is attached, so restoring it neither
        // resubscribes nor rewrites the preference.
        switch.isChecked = preferences.getBoolean(topic, true)
        // Each toggle stores the new state first and then subscribes or unsubscribes; the tests
        // expect turning news off to leave only leaks.
        switch.setOnCheckedChangeListener { _, checked ->
            preferences.edit().putBoolean(topic, checked).apply()
            if (checked) FirebaseMessaging.getInstance().subscribeToTopic(topic)
            else FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            context?.let { EventManager.logEvent("settingsfragment_visit", it) }
            activity?.title = "Settings"
        }
    }
}

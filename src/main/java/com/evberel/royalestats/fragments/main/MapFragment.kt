/*
 * Inflates the map layout as a pager page. When the page becomes the visible one, it logs the
 * visit and renames the activity.
 */
package com.evberel.royalestats.fragments.main

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evberel.royalestats.R
import com.evberel.royalestats.utilities.EventManager

/**
 * The game's map, in a MapView.
 */
class MapFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_map, container, false)

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            // context is null while the fragment is detached, and then no event is logged.
            context?.let { EventManager.logEvent("mapfragment_visit", it) }
            activity?.title = "Map"
        }
    }
}

package com.evberel.royalestats.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

/**
 * Pages over the given list, read on every call, so a list refilled in place shows after
 * notifyDataSetChanged.
 */
class PagerAdapter(fragmentManager: FragmentManager, private val fragments: List<Fragment>)
    : FragmentPagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount() = fragments.size

    /**
     * A fragment no longer in the list is removed from the pager.
     */
    override fun getItemPosition(item: Any) = fragments.indexOf(item).takeIf { it >= 0 } ?: POSITION_NONE
}

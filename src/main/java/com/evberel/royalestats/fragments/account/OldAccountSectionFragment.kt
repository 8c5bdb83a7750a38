/*
 * Shows one section of an old account as a three-column grid of stats. The section arrives as a
 * JSON string under the "section" argument. onViewCreated parses it with Gson into an
 * OldAccount.Section and passes its stats list to initAccountStats, which sets up the grid inside
 * the already inflated view.
 */
package com.evberel.royalestats.fragments.account

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.gson.Gson
import com.evberel.royalestats.R
import com.evberel.royalestats.adapters.AccountStatAdapter
import com.evberel.royalestats.models.OldAccount

class OldAccountSectionFragment: Fragment() {
    companion object {
        /**
         * Number of grid columns, so nine stats fill three rows and seven stats fill two full rows
         * plus one cell.
         */
        private const val COLUMNS = 3
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_section, container, false)!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val gson = Gson()
        val section = gson.fromJson(arguments?.getString("section"), OldAccount.Section::class.java)

        initAccountStats(section.stats)
    }

    /**
     * Called only from onViewCreated, after onCreateView has returned the layout, so view is set
     * when the list is looked up here.
     */
    private fun initAccountStats(oldAccountStats: ArrayList<OldAccount.Section.Stat>) {
        // Items cannot change the list's own size, so the list does not re-measure when the stats
        // change.
        view!!.findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        val layoutManager = GridLayoutManager(context, COLUMNS)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = AccountStatAdapter(oldAccountStats)
    }
}

/*
 * Shows one account section's stats in a three-column grid. The section arrives as a JSON string
 * under the "section" argument. Once the view exists, Gson parses it into OldAccount.Section, and
 * its stats list goes to an AccountStatAdapter.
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
import java.util.ArrayList

class AccountSectionFragment: Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_section,container,false)!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val gson = Gson()
        // The "section" argument is required, because Gson returns null for a null string and
        // reading stats from it would then throw.
        val section = gson.fromJson(
            arguments?.getString("section"),
            OldAccount.Section::class.java
        )
        initAccountStats(
            section.stats
        )
    }

    /*
    RecyclerView stats setup
     */
    private fun initAccountStats(oldAccountStats:ArrayList<OldAccount.Section.Stat>) {
        // This runs from onViewCreated, where view is already set, so the non-null assertions
        // hold. Fixed size lets the list skip measuring itself again when item contents change.
        view!!.findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        val manager = GridLayoutManager(context, COLUMNS)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = manager

        val adapter =
            AccountStatAdapter(
                oldAccountStats
            )
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    companion object {
        private const val COLUMNS = 3
    }
}

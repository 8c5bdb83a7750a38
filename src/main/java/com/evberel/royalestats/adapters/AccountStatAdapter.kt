/*
 * Lists label and value pairs from a stat list, one inflated row per entry, through the usual
 * create, bind and count adapter cycle.
 */
package com.evberel.royalestats.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.evberel.royalestats.R
import com.evberel.royalestats.models.OldAccount

class AccountStatAdapter(private val stats: ArrayList<OldAccount.Section.Stat>)
    : RecyclerView.Adapter<AccountStatAdapter.StatViewHolder>() {

    class StatViewHolder(itemView: LinearLayout) : RecyclerView.ViewHolder(itemView) {
        /**
         * The label sits in child 1 and the value in child 0. The row layout must keep that order,
         * or the texts swap or the casts fail.
         */
        private val labelView = itemView.getChildAt(1) as TextView
        private val valueView = itemView.getChildAt(0) as TextView

        fun bind(stat: OldAccount.Section.Stat) {
            labelView.text = stat.label
            valueView.text = stat.value
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            StatViewHolder(
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.viewholder_accountstat, parent, false) as LinearLayout
            )

    override fun onBindViewHolder(holder: StatViewHolder, position: Int) = holder.bind(stats[position])

    /**
     * The count is read from the list on each call, so it follows whatever the passed ArrayList
     * holds at that moment.
     */
    override fun getItemCount() = stats.size
}

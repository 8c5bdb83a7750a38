/*
 * Lists overview stats as rows of value, optional percentile and name. Each row is inflated from a
 * ConstraintLayout and filled in bind. When a stat has no percentile, the percentile view is
 * removed from the layout.
 */
package com.evberel.royalestats.adapters

import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.evberel.royalestats.R
import com.evberel.royalestats.models.FMAccount

class FMAccountStatAdapter(private val stats: List<FMAccount.Overview.Section.Stat>)
    : RecyclerView.Adapter<FMAccountStatAdapter.StatViewHolder>() {

    class StatViewHolder(itemView: ConstraintLayout) : RecyclerView.ViewHolder(itemView) {
        /**
         * The children are taken by index, in the order value, percentile, label. This is
         * independent of their visual placement in the ConstraintLayout.
         */
        private val valueView = itemView.getChildAt(0) as TextView
        private val percentileView = itemView.getChildAt(1) as TextView
        private val labelView = itemView.getChildAt(2) as TextView

        fun bind(stat: FMAccount.Overview.Section.Stat) {
            valueView.text = stat.value
            labelView.text = stat.name
            // The else branch matters because holders are recycled. Without it, a row with no
            // percentile would keep the previous stat's visible percentile. GONE also frees its
            // space, unlike INVISIBLE.
            if (stat.percentile != null) {
                percentileView.visibility = View.VISIBLE
                percentileView.text = stat.percentile
            } else {
                percentileView.visibility = View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            StatViewHolder(
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.viewholder_fmaccountstat, parent, false) as ConstraintLayout
            )

    override fun onBindViewHolder(holder: StatViewHolder, position: Int) = holder.bind(stats[position])

    override fun getItemCount() = stats.size
}

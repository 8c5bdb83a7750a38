/*
 * Shows named item groups, each row holding its own horizontal RecyclerView of that group's items.
 * The adapter passes its context and ItemDialog to every holder. Each bind passes them on to a new
 * ItemAdapter, so taps anywhere in any group open the same dialog.
 */
package com.evberel.royalestats.adapters

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.evberel.royalestats.R
import com.evberel.royalestats.dialogs.ItemDialog
import com.evberel.royalestats.models.ItemGroup

class ItemGroupAdapter(
        private val context: Context,
        private val itemGroups: ArrayList<ItemGroup>,
        private val itemDialog: ItemDialog
)
    : RecyclerView.Adapter<ItemGroupAdapter.ItemGroupViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ItemGroupViewHolder(
                    context,
                    itemDialog,
                    LayoutInflater.from(parent.context).inflate(R.layout.viewholder_itemgroup, parent, false) as LinearLayout
            )

    override fun onBindViewHolder(holder: ItemGroupViewHolder, position: Int) = holder.bind(itemGroups[position])

    override fun getItemCount() = itemGroups.size

    class ItemGroupViewHolder(
            private val context: Context,
            private val itemDialog: ItemDialog,
            itemView: LinearLayout
    ) : RecyclerView.ViewHolder(itemView) {
        private val nameView = itemView.getChildAt(0) as TextView
        private val itemsView = itemView.getChildAt(1) as RecyclerView

        init {
            // The layout manager is set once per holder, so it survives rebinds. It uses reversed
            // layout with stackFromEnd, so the first item is placed at the far end of the row.
            itemsView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, true).apply {
                stackFromEnd = true
            }
            // This tells RecyclerView that the nested list's own size does not depend on its
            // contents, so content changes need not relayout the row.
            itemsView.setHasFixedSize(true)
        }

        fun bind(itemGroup: ItemGroup) {
            nameView.text = itemGroup.name
            // A fresh ItemAdapter is built on every bind. A recycled row replaces its previous
            // group's items wholesale.
            itemsView.adapter = ItemAdapter(itemGroup.weapons, itemDialog, context)
        }
    }
}

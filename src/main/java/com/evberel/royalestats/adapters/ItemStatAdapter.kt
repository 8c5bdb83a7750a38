/*
 * Shows Item.Stat entries as RecyclerView rows: onCreateViewHolder inflates a LinearLayout row,
 * and onBindViewHolder takes the stat at that position and hands it to the holder, which writes
 * its label and value. The count is read from itemStats each time it is asked for.
 */
package com.evberel.royalestats.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.evberel.royalestats.R
import com.evberel.royalestats.models.Item

class ItemStatAdapter(private val itemStats: ArrayList<Item.Stat>)
    : RecyclerView.Adapter<ItemStatAdapter.ItemStatViewHolder>() {

    class ItemStatViewHolder(itemView: LinearLayout) : RecyclerView.ViewHolder(itemView) {

        /**
         * The label is child 1 and the value is child 0, so the row layout must put the value
         * TextView first; a root or child of any other type throws ClassCastException here.
         */
        private val labelView: TextView = itemView.getChildAt(1) as TextView
        private val valueView: TextView = itemView.getChildAt(0) as TextView

        fun bind(itemStat: Item.Stat) {
            labelView.text = itemStat.label
            valueView.text = itemStat.value
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemStatViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.viewholder_itemstat, parent, false) as LinearLayout
        return ItemStatViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ItemStatViewHolder, position: Int) {
        val itemStat = itemStats[position]
        holder.bind(itemStat)
    }

    override fun getItemCount() = itemStats.size
}

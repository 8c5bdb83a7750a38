/*
 * Lists LeakItem entries through SimpleRecyclerViewAdapter, which is given the row layout and a
 * factory for holders. Every holder gets the same LeakItemDialog. Tapping a row logs an event,
 * rebinds that shared dialog to the row's item and then shows it.
 */
package com.evberel.royalestats.adapters

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.evberel.royalestats.R
import com.evberel.royalestats.dialogs.LeakItemDialog
import com.evberel.royalestats.models.LeakItem
import com.evberel.royalestats.utilities.EventManager
import com.evberel.simpleandroid.SimpleRecyclerViewAdapter
import com.squareup.picasso.Picasso

class LeakItemAdapter
    (leakItems: ArrayList<LeakItem>, private val leakItemDialog: LeakItemDialog, private val context: Context)
    : SimpleRecyclerViewAdapter<LeakItem, LeakItemAdapter.LeakItemViewHolder>(leakItems) {

    private val viewLayoutResource = R.layout.viewholder_leakitem

    // Builds the shared dialog from the context and passes it the screen width in pixels from
    // displayMetrics.
    constructor(leakItems: ArrayList<LeakItem>, context: Context)
            : this(leakItems, LeakItemDialog(context, context.resources.displayMetrics.widthPixels), context)

    class LeakItemViewHolder(itemView: View, private val leakItemDialog: LeakItemDialog, private val context: Context)
        : SimpleRecyclerViewAdapter.SimpleViewHolder<LeakItem>(itemView) {

        override fun bind(model: LeakItem) {
            // fit() waits until the thumbnail has been measured; centerCrop() then scales the
            // image to fill it and trims what overflows.
            Picasso.get().load(model.imgUrl).fit().centerCrop().into(itemView.findViewById<ImageView>(R.id.thumbnail))
            itemView.findViewById<TextView>(R.id.title).text = model.title
            itemView.findViewById<TextView>(R.id.date).text = model.date

            // Each bind replaces the listener, so after a holder is recycled a tap opens the item
            // it shows now.
            itemView.setOnClickListener {
                EventManager.logEvent("leaksfragment_itemclick", context)
                leakItemDialog.bind(model)
                leakItemDialog.show()
            }
        }
    }

    override fun getViewLayoutResource(): Int = viewLayoutResource

    override fun onInstantiateViewHolder(itemView: View) = LeakItemViewHolder(itemView, leakItemDialog, context)
}

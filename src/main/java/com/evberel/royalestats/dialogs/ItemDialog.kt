/*
 * Builds one item-detail AlertDialog and reuses it: bind fills it for an item, then show displays
 * it. The constructor finds views by child position in dialog_item, so the layout must keep this
 * order: image, name, description block, stats grid. bind loads the image with Picasso and maps
 * the rarity's gradient to a larger variant for the image background. It also shows or hides the
 * description block and gives the stats grid a new adapter.
 */
package com.evberel.royalestats.dialogs

import android.app.AlertDialog
import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evberel.royalestats.R
import com.evberel.royalestats.adapters.ItemStatAdapter
import com.evberel.royalestats.models.Item
import com.squareup.picasso.Picasso

class ItemDialog(context: Context) {

    private val imageView: ImageView
    private val nameView: TextView
    private val descriptionValueView: TextView
    private val descriptionView: LinearLayout
    private val statsView: RecyclerView
    private val dialog: AlertDialog

    init {
        val builder = AlertDialog.Builder(context)
        // The view is inflated with a null parent because the dialog hosts this root, not a view
        // group.
        val rootView = LayoutInflater.from(context).inflate(R.layout.dialog_item, null) as LinearLayout

        // The empty listener means Close only dismisses the dialog.
        builder.setView(rootView)
            .setNegativeButton("Close") { _, _ ->}

        imageView = rootView.getChildAt(0) as ImageView
        nameView = rootView.getChildAt(1) as TextView
        descriptionValueView = (rootView.getChildAt(2) as  LinearLayout).getChildAt(0) as TextView
        descriptionView = (rootView.getChildAt(2) as  LinearLayout)
        statsView = rootView.getChildAt(3) as RecyclerView

        statsView.layoutManager = GridLayoutManager(context,3)
        dialog = builder.create()
    }

    fun show() {
        dialog.show()
    }

    fun bind(item: Item) {
        nameView.text = item.name
         Picasso.get()
            .load(item.imgSrc)
            .placeholder(R.drawable.placeholder)
            .into(imageView)


        // Each rarity gradient maps to its _xl counterpart. Any other resource id throws, so a new
        // rarity gradient needs its own case here.
        val gradient:Int  = item.rarity.gradientRes.let {
            when(it){
                R.drawable.gradient_common -> R.drawable.gradient_common_xl
                R.drawable.gradient_epic -> R.drawable.gradient_epic_xl
                R.drawable.gradient_legendary -> R.drawable.gradient_legendary_xl
                R.drawable.gradient_rare -> R.drawable.gradient_rare_xl
                R.drawable.gradient_uncommon -> R.drawable.gradient_uncommon_xl
                else -> {
                    throw Exception("Non existent gradient drawable")
                }
            }
        }

        imageView.setBackgroundResource(
           gradient
        )

        // The block is hidden first, so a reused dialog bound to an item without a description
        // does not keep the previous item's text.
        descriptionView.visibility = View.GONE
        item.description?.let {
            descriptionView.visibility = View.VISIBLE
            descriptionValueView.text = it
        }

        // Passing true removes and recycles the previous adapter's views, so no old item's stat
        // cells are reused.
        statsView.swapAdapter(ItemStatAdapter(item.stats),true)
    }
}

/*
 * Lists ShopItem entries through SimpleRecyclerViewAdapter, and each row shows a name, cost, image
 * and gradient background taken from the item. All holders share one ShopItemDialog. A tap logs an
 * event, rebinds the dialog to that item and shows it.
 */
package com.evberel.royalestats.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.evberel.royalestats.R
import com.evberel.royalestats.dialogs.ShopItemDialog
import com.evberel.royalestats.models.ShopItem
import com.evberel.royalestats.utilities.EventManager
import com.evberel.simpleandroid.SimpleRecyclerViewAdapter
import com.squareup.picasso.Picasso

class ShopItemAdapter
    (shopItems: ArrayList<ShopItem>, private val shopItemDialog: ShopItemDialog, private val context: Context)
    : SimpleRecyclerViewAdapter<ShopItem, ShopItemAdapter.ShopItemViewHolder>(shopItems) {

    private val viewLayoutResource = R.layout.viewholder_shopitem

    // Creates the shared dialog from the context alone.
    constructor(shopItems: ArrayList<ShopItem>, context: Context)
            : this(shopItems, ShopItemDialog(context), context)

    class ShopItemViewHolder(itemView: View, private val shopItemDialog: ShopItemDialog, private val context: Context)
        : SimpleRecyclerViewAdapter.SimpleViewHolder<ShopItem>(itemView) {

        @SuppressLint("SetTextI18n")
        override fun bind(model: ShopItem) {
            itemView.findViewById<TextView>(R.id.name).text = model.name
            // The string template turns cost into text before setText receives it, whatever its
            // type.
            itemView.findViewById<TextView>(R.id.cost).text = "${model.cost}"
            Picasso.get().load(model.imgUrl).into(itemView.findViewById<ImageView>(R.id.image))
            // gradientRes is used as a drawable resource id. It is set on every bind, so a
            // recycled row does not keep the previous item's gradient.
            itemView.findViewById<LinearLayout>(R.id.gradientBg).setBackgroundResource(model.gradientRes)

            itemView.setOnClickListener {
                EventManager.logEvent("shopfragment_itemclick", context)
                shopItemDialog.bind(model)
                shopItemDialog.show()
            }
        }
    }

    override fun getViewLayoutResource(): Int = viewLayoutResource

    override fun onInstantiateViewHolder(itemView: View) = ShopItemViewHolder(itemView, shopItemDialog, context)
}

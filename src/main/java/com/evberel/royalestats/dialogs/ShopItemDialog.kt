/*
 * Shows a shop item's image, name, cost and gradient in a dialog that is created once and refilled
 * by bind. Views are found by position. The root's first child is a header with the name and a
 * nested row whose second child is the cost, and the root's second child is the image. The root
 * itself is kept as gradientBg so bind can paint its background.
 */
package com.evberel.royalestats.dialogs

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evberel.royalestats.R
import com.evberel.royalestats.models.ShopItem
import com.squareup.picasso.Picasso

class ShopItemDialog(context: Context) {

    private val imageView: ImageView
    private val nameView: TextView
    private val costView: TextView
    private val gradientBg: LinearLayout
    private val dialog: AlertDialog

    init {
        val builder = AlertDialog.Builder(context)
        val rootView = LayoutInflater.from(context).inflate(R.layout.dialog_shopitem, null) as LinearLayout

        imageView = rootView.getChildAt(1) as ImageView
        nameView = (rootView.getChildAt(0) as LinearLayout).getChildAt(0) as TextView
        costView = ((rootView.getChildAt(0) as LinearLayout).getChildAt(1) as LinearLayout).getChildAt(1) as TextView
        gradientBg = rootView

        dialog = builder.setView(gradientBg).create()
    }

    fun show() {
        dialog.show()
    }

    fun bind(item: ShopItem) {
        Picasso.get()
            .load(item.imgUrl)
            .into(imageView)

        nameView.text = item.name
        // toString is needed because an Int given to setText is read as a string resource id, not
        // as the number.
        costView.text = item.cost.toString()
        gradientBg.setBackgroundResource(item.gradientRes)
    }
}

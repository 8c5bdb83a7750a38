/*
 * Shows a leaked item's image, title and date in a dialog that is built once and refilled by bind
 * before show. Views are found by child position in dialog_leakitem. The root's first child must
 * be a row holding the title and then the date, and its second child must be the image.
 */
package com.evberel.royalestats.dialogs

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evberel.royalestats.R
import com.evberel.royalestats.models.LeakItem
import com.squareup.picasso.Picasso

class LeakItemDialog(context: Context, private val screenWidth:Int) {

    private val imageView: ImageView
    private val nameView: TextView
    private val dateView: TextView
    private val dialog: AlertDialog

    init {
        val builder = AlertDialog.Builder(context)
        val rootView = LayoutInflater.from(context).inflate(R.layout.dialog_leakitem, null) as LinearLayout

        imageView = rootView.getChildAt(1) as ImageView
        nameView = (rootView.getChildAt(0) as LinearLayout).getChildAt(0) as TextView
        dateView = (rootView.getChildAt(0) as LinearLayout).getChildAt(1) as TextView

        dialog = builder.setView(rootView).create()
    }

    fun show() {
        dialog.show()
    }

    fun bind(item: LeakItem) {
        // The image is scaled to fit inside a square screenWidth pixels on a side, keeping its
        // aspect ratio.
        Picasso.get()
            .load(item.imgUrl)
            .resize(screenWidth, screenWidth)
            .centerInside()
            .into(imageView)

        nameView.text = item.title
        dateView.text = item.date
    }
}

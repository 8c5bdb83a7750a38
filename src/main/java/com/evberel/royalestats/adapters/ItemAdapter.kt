/*
 * Shows item images in a list built on SimpleRecyclerViewAdapter, which inflates viewholder_item
 * for each row and hands it to onInstantiateViewHolder. Each holder loads the image through
 * Picasso and sets a background by rarity. On tap, a holder logs an event, fills and shows the
 * shared ItemDialog, then may show a rating prompt 900 ms later. All holders of one adapter share
 * the single Handler.
 */
package com.evberel.royalestats.adapters

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import com.kobakei.ratethisapp.RateThisApp
import com.evberel.royalestats.R
import com.evberel.royalestats.dialogs.ItemDialog
import com.evberel.royalestats.models.Item
import com.evberel.royalestats.utilities.EventManager
import com.evberel.simpleandroid.SimpleRecyclerViewAdapter
import com.squareup.picasso.Picasso

class ItemAdapter(
        weapons: ArrayList<Item>,
        private val weaponDialog: ItemDialog,
        private val context: Context
) : SimpleRecyclerViewAdapter<Item, ItemAdapter.ItemViewHolder>(weapons) {
    /**
     * The layout's root must be an ImageView, because onInstantiateViewHolder casts the inflated
     * view to one.
     */
    override fun getViewLayoutResource() = R.layout.viewholder_item

    /**
     * A Handler built with no Looper argument binds to the creating thread's Looper. The adapter
     * must therefore be created on a thread with one, such as the main thread.
     */
    private val handler = Handler()

    override fun onInstantiateViewHolder(itemView: View): ItemViewHolder {
        return ItemViewHolder(
                itemView as ImageView,
                weaponDialog,
                handler,
                context,
                Picasso.get()
        )
    }

    class ItemViewHolder(
            private val imageView: ImageView,
            internal val itemDialog: ItemDialog,
            internal val handler: Handler,
            internal val context: Context,
            private val picasso: Picasso
    ) : SimpleViewHolder<Item>(imageView) {

        /**
         * Inside with(model), name, rarity and imgSrc resolve to the bound Item, and so does this
         * in the click listener.
         */
        override fun bind(model: Item) = with(model) {
            // The placeholder shows until the load finishes. Picasso ties the request to this
            // ImageView, so a recycled view drops its earlier load.
            picasso.load(imgSrc)
                    .placeholder(R.drawable.placeholder)
                    .into(imageView)

            imageView.setBackgroundResource(model.rarity.gradientRes)

            imageView.setOnClickListener {
                EventManager.logEvent("itemsfragment_itemclick", context, Bundle().apply {
                    putString("item_name", name)
                    putString("item_rarity", rarity.name)
                })
                // The one dialog is rebound to whichever item was tapped last before it is shown.
                itemDialog.bind(this)
                itemDialog.show()

                handler.postDelayed({
                    try {
                        // The rating event is logged only when the library reports that it
                        // actually showed its dialog.
                        if (RateThisApp.showRateDialogIfNeeded(context)) {
                            EventManager.logEvent("itemsfragment_askrating", context)
                        }
                    } catch (e: WindowManager.BadTokenException) {
                        // The window may already be gone when the delayed dialog is shown
                    }

                }, 900)
            }
        }
    }
}

/*
 * Describes a shop entry: name, cost, image URL and gradient drawable resource.
 */
package com.evberel.royalestats.models

import android.support.annotation.DrawableRes

data class ShopItem(
        val name: String,
        val cost: Int,
        val imgUrl: String,
        @DrawableRes val gradientRes: Int
)

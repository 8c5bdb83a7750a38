package com.evberel.royalestats.utilities

import java.util.Locale

/**
 * Groups the thousands, so 1234567 gives "1,234,567".
 */
fun formatToThousands(value: Int): String = String.format(Locale.US, "%,d", value)

@JvmName("formatIntToThousands")
fun Int.formatToThousands(): String = formatToThousands(this)

/**
 * Rounds to a fixed number of decimals, so 12.345f at 2 gives "12.35" and 0.04f at 1 gives "0.0".
 */
fun roundToString(value: Float, decimals: Int): String = String.format(Locale.US, "%.${decimals}f", value)

@JvmName("roundFloatToString")
fun Float.roundToString(decimals: Int): String = roundToString(this, decimals)

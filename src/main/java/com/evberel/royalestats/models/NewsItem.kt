/*
 * Turns one org.json news object into a NewsItem, reducing its ISO timestamp to a locale-formatted
 * date and using trendingImage as the thumbnail.
 */
package com.evberel.royalestats.models

import org.joda.time.format.ISODateTimeFormat
import org.json.JSONObject
import java.util.Locale

data class NewsItem(
    val title: String,
    val short: String,
    val content: String,
    val date: String,
    val thumbnailUrl: String
) {
    companion object Factory {
        fun createFromJSON(jsonObject: JSONObject): NewsItem {
            // getString throws JSONException if any key is missing.
            val title = jsonObject.getString("title")
            val short = jsonObject.getString("short")
            val content = jsonObject.getString("content")
            val rawDate = jsonObject.getString("date")
            // Joda shifts the parsed instant into its default zone before the time is dropped.
            val date = ISODateTimeFormat.dateTimeParser().parseDateTime(rawDate).toLocalDate()
            val imageUrl = jsonObject.getString("trendingImage")
            // Four or more M letters give the full month name, e.g. "5 March 2020".
            val formattedDate = date.toString("d MMMMMMM Y", Locale.getDefault())
            return NewsItem(title, short, content, formattedDate, imageUrl)
        }
    }
}

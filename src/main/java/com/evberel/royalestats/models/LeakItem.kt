/*
 * Reads a leak post's title, creation time and URL from a Gson object and stores the time as a
 * day-month-year string.
 */
package com.evberel.royalestats.models

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LeakItem(val title: String, val date: String, val imgUrl: String) {

    companion object Factory {
        fun createFromJSON(json: JsonObject): LeakItem {
            val title = json.getAsJsonPrimitive("title").asString
            // Date takes milliseconds, hence the multiplication below; the shown day follows the
            // device's default time zone and locale.
            val createdAt = json.getAsJsonPrimitive("created_utc").asLong
            val url = json.getAsJsonPrimitive("url").asString
            // created_utc is in seconds
            val date = SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(Date(createdAt * 1000))

            return LeakItem(title, date, url)
        }
    }
}

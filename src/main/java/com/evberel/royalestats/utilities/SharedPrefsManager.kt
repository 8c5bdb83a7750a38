package com.evberel.royalestats.utilities

import android.content.Context

import com.google.gson.Gson

object SharedPrefsManager {

    private const val RECENT_NAMES_NAME = "recentNames2"

    //KEEPS the recent names in shared preferences
    fun addRecentName(name: String, context: Context) {
        val sh = context.getSharedPreferences(RECENT_NAMES_NAME, Context.MODE_PRIVATE)

        // With nothing saved, the "[]" default parses to an empty array.
        val myArray: Array<String> =
            Gson().fromJson(sh.getString(RECENT_NAMES_NAME, "[]"), Array<String>::class.java)
        val fixedArr =
            mergeToFixedArray(arrayListOf(*myArray), name)    //fixed array that keeps the 64 recent names

        val edit = sh.edit()
        edit.putString(RECENT_NAMES_NAME, Gson().toJson(fixedArr))
        edit.apply()
    }

    fun getRecentNames(context: Context) : Array<String> {
        val sh = context.getSharedPreferences(RECENT_NAMES_NAME, Context.MODE_PRIVATE)
        val myArray: Array<String> = Gson().fromJson(sh.getString(
            RECENT_NAMES_NAME, "[]"), Array<String>::class.java)
        return myArray
    }

    //ADD a new name to the list and remove old ones if size > 64
    private fun mergeToFixedArray(
        arrayList: ArrayList<String>,
        newObject: String
    ): Array<Any?> {
        //check if that name already exists
        for (i in 0 until arrayList.size) {
            if (arrayList[i] == newObject) {
                // Returning right after removeAt keeps the loop index valid; the size is
                // unchanged, so no trimming is needed.
                arrayList.removeAt(i)
                arrayList.add(newObject)    //move to most recent
                return arrayList.toArray()
            }
        }

        //If not, add at the end of an array
        arrayList.add(newObject)

        //if the list holds more than 64 names remove the oldest one
        if (arrayList.size > 64)
            // Index 0 is the oldest name; one add grows the list by at most one, so one removal
            // keeps it at 64.
            arrayList.removeAt(0)

        return arrayList.toArray()
    }
}

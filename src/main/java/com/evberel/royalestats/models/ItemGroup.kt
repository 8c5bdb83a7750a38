/*
 * Builds a named group of items from one JSON entry, turning the underscored key into a
 * title-cased name and each array element into an Item.
 */
package com.evberel.royalestats.models

import com.google.gson.JsonElement

data class ItemGroup(val name: String, val weapons: ArrayList<Item>) {

    companion object Factory {

        fun createFromEntry(entry: Map.Entry<String, JsonElement>): ItemGroup {
            // "light_machine_guns" -> "Light Machine Guns"
            val groupName = entry.key.split("_").joinToString(" ") { it.capitalize() }
            val jsonArray = entry.value.asJsonArray

            val weapons = ArrayList<Item>()

            for (weaponData in jsonArray) {
                // Each array element must be a JSON object, or asJsonObject throws.
                weapons.add(Item.Factory.createFromJSON(weaponData.asJsonObject))
            }

            return ItemGroup(groupName, weapons)
        }
    }
}

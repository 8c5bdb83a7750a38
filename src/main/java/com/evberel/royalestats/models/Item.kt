/*
 * Builds an Item from a weapon JSON object by walking its entries once, collecting display stats,
 * the name, description and image, then appending a derived headshot-damage stat. Rarity is read
 * back from the collected stats during construction, so building throws unless a "Rarity" stat
 * holds one of the five recognised names. Each Rarity carries the drawable resource for its
 * gradient.
 */
package com.evberel.royalestats.models

import com.google.gson.JsonObject
import com.evberel.royalestats.R
import kotlin.math.roundToInt

data class Item(
    val name: String,
    val stats: ArrayList<Stat>,
    val imgSrc: String,
    val description: String? = null
) {
    /**
     * Evaluated on construction; a JSON key "rarity" reaches this label through capitalize, and a
     * missing stat or any other value throws.
     */
    val rarity = when (getStatByLabel("Rarity").value) {
        "Common" -> Rarity.COMMON
        "Uncommon" -> Rarity.UNCOMMON
        "Rare" -> Rarity.RARE
        "Epic" -> Rarity.EPIC
        "Legendary" -> Rarity.LEGENDARY
        else -> throw IllegalArgumentException("Weapon rarity not recognized")
    }

    /**
     * Linear scan returning the first stat whose label matches exactly; throws rather than
     * returning null.
     */
    private fun getStatByLabel(label: String): Stat {
        for (stat in stats) {
            if (stat.label == label) {
                return stat
            }
        }

        throw IllegalArgumentException("Stat not found")
    }


    enum class Rarity(val gradientRes: Int) {
        COMMON(R.drawable.gradient_common),
        UNCOMMON(R.drawable.gradient_uncommon),
        RARE(R.drawable.gradient_rare),
        EPIC(R.drawable.gradient_epic),
        LEGENDARY(R.drawable.gradient_legendary)
    }

    data class Stat(val label: String, val value: String)

    companion object Factory {

        /**
         * Compared with raw, case-sensitive JSON keys, so these keys are skipped only in this
         * lowercase form.
         */
        private val IGNORED_STATS = arrayOf("critchance", "critdamage", "range", "ammocost", "durability")

        fun createFromJSON(weaponJSON: JsonObject): Item {
            val stats = arrayListOf<Stat>()
            lateinit var weaponName: String
            var headshotDamage: Int? = null
            var gearDescription: String? = null
            var imageSource: String? = null

            // Stats keep the entries' iteration order, with headshot damage appended after all of
            // them.
            for ((key, value) in weaponJSON.entrySet()) {

                if (key == "imgSrc") {
                    imageSource = value.asString
                } else {
                    // There is no continue here, so damage is also kept as an ordinary stat.
                    if (key == "damage") {
                        headshotDamage = value.asInt
                    }
                    if (key == "description") {
                        gearDescription = value.asString
                        continue
                    }
                    if (key != "name" && !IGNORED_STATS.contains(key)) {
                        var statValue = value.asString

                        // Checked on the raw key before capitalizing, so only an exact "Reload
                        // Time" key gets the seconds suffix.
                        if (key == "Reload Time") {
                            statValue += "s"
                        }
                        val statLabel = key.capitalize()

                        stats.add(Stat(statLabel, statValue))
                    } else {
                        if (key == "name") {
                            // The name must be present, because reading weaponName later fails if
                            // it was never assigned.
                            weaponName = value.asString.capitalize()

                            if (weaponName == "Auto Sniper") {
                                weaponName = "Semi-Auto Sniper"
                            }
                        }
                    }
                }
            }

            if (headshotDamage != null) {
                //add headshot damage
                when (weaponName) {
                    "Grenade", "Remote Explosive", "Guided Missile", "Rocket Launcher", "Grenade Launcher" -> {
                        // no headshot damage stat for these
                    }
                    else -> {
                        // Matches the renamed weapon: damage 30 on M4 gives 60, while damage 37 on
                        // another weapon gives 92.5, which rounds to 93.
                        val headShotDamageCorrect = when (weaponName) {
                            "M4", "Scar", "Scoped Rifle" -> //Primary headshot damage multiplier (M4, Scar, Scoped Rifle)
                                (headshotDamage * 2f).roundToInt().toString()
                            else -> //Secondary headshot damage multiplier
                                (headshotDamage * 2.5f).roundToInt().toString()
                        }
                        stats.add(Stat("Headshot damage", headShotDamageCorrect))
                    }
                }
            }

            // imgSrc must be present, otherwise the non-null assertion throws.
            return Item(weaponName, stats, imageSource!!, gearDescription)
        }
    }
}

/*
 * Builds a stats profile from a JSON object: each entry of its "stats" array becomes a Section of
 * labelled Stat rows, chosen by an integer mode code. OldAccount.createFromJSON then gathers the
 * distinct platforms and appends the platform to section names when more than one appears. It also
 * sums selected raw counts into a "Lifetime" section placed first. Summing relies on every Section
 * holding its rows in the fixed order written by Section.createFromJSON, with Int raw values at
 * indexes 0, 1, 3, 6 and 7.
 */
package com.evberel.royalestats.models

import android.text.TextUtils
import com.evberel.royalestats.utilities.formatToThousands
import com.evberel.royalestats.utilities.roundToString
import java.util.Collections
import org.json.JSONObject

/**
 * Sections start with Lifetime, and platform is the comma-joined list of distinct section
 * platforms, or empty when there are none.
 */
data class OldAccount(
        val name: String,
        val platform: String,
        val sections: ArrayList<OldAccount.Section>
) {

    /**
     * One game mode's stats; name is mutable so the account factory can append the platform, and
     * platform is null only for the Lifetime section built there.
     */
    data class Section(
            var name: String,
            val platform: String?,
            val stats: ArrayList<OldAccount.Section.Stat>) {

        companion object Factory {
            /**
             * Maps the mode code "p" to a section name and the labels of its two placement rows,
             * then writes eight rows in a fixed order: matches, wins, win percentage, kills, K/D,
             * kills per match, placeB, placeC; any other code, or any missing key, throws.
             */
            fun createFromJSON(json: JSONObject): OldAccount.Section {
                val categoryCode = json.getInt("p")
                val sectionName: String
                val placement2: String
                val placement3: String

                when (categoryCode) {
                    2 -> {
                        sectionName = "Solo"
                        placement2 = "Top 10"
                        placement3 = "Top 25"
                    }
                    9 -> {
                        sectionName = "Squad"
                        placement2 = "Top 3"
                        placement3 = "Top 6"
                    }
                    10 -> {
                        sectionName = "Duo"
                        placement2 = "Top 5"
                        placement3 = "Top 12"
                    }
                    else -> throw IllegalArgumentException("Categorycode not recognized.")
                }

                val stats = ArrayList<OldAccount.Section.Stat>()
                val matchesPlayed = json.getInt("games")
                stats.add(OldAccount.Section.Stat("Matches Played", matchesPlayed.formatToThousands(), matchesPlayed))

                val wins = json.getInt("placeA")
                stats.add(OldAccount.Section.Stat("Wins", wins.formatToThousands(), wins))

                // Computed rows carry no raw value, so only counted rows can be summed later; for
                // example, 10 wins over 100 matches gives 10 before rounding to two places.
                val winPercentage = (wins / matchesPlayed.toFloat() * 100).roundToString(2) + "%"
                stats.add(OldAccount.Section.Stat("Win Percentage", winPercentage))

                val kills = json.getInt("kills")
                stats.add(OldAccount.Section.Stat("Kills", kills.formatToThousands(), kills))

                // Losses count as deaths. For example, 300 kills over 100 matches with 10 wins
                // gives 300 / 90 ≈ 3.33. When every match was won, the divisor falls back to 1.
                val kdRatio = (kills / (if (matchesPlayed == wins) 1 else matchesPlayed - wins).toFloat()).roundToString(2)
                stats.add(OldAccount.Section.Stat("K/D ratio", kdRatio))

                val killsPerMatch = (kills / matchesPlayed.toFloat()).roundToString(2)
                stats.add(OldAccount.Section.Stat("Kills per Match", killsPerMatch))

                val placement2Num = json.getInt("placeB")
                stats.add(OldAccount.Section.Stat(placement2, placement2Num.formatToThousands(), placement2Num))

                val placement3Num = json.getInt("placeC")
                stats.add(OldAccount.Section.Stat(placement3, placement3Num.formatToThousands(), placement3Num))

                val platform = json.getString("platform")

                return OldAccount.Section(sectionName, platform, stats)
            }
        }

        /**
         * rawValue holds the unformatted count for counted rows and stays null for computed ones;
         * the account factory casts it to Int.
         */
        data class Stat(val label: String, val value: String, val rawValue: Number? = null)
    }

    companion object Factory {
        /**
         * Sections are parsed first because the renaming, the totals and the Lifetime section all
         * read them.
         */
        fun createFromJSON(root: JSONObject): OldAccount {
            val statsJson = root.getJSONArray("stats")
            val sections = ArrayList<OldAccount.Section>()

            for (i in 0 until statsJson.length()) {
                sections.add(OldAccount.Section.createFromJSON(statsJson.getJSONObject(i)))
            }

            // Collects distinct platforms in first-seen order, so sections on A, A and B give the
            // label "A, B".
            val platforms = ArrayList<String?>()
            for (section in sections) {
                var isUnique = true
                for (platform in platforms) {
                    if (platform == section.platform)
                        isUnique = false
                }
                if (isUnique)
                    platforms.add(section.platform)
            }
            val platformLabel = TextUtils.join(", ", platforms) // returns "" if empty, ensures not null

            /* If account has crossplayed and thus section titles are not unique,
            append platform to section titles
             */
            if (platforms.size > 1) {
                // With one platform the names stay plain, such as "Solo"; with two or more they
                // become "Solo (A)" and so on.
                for (section in sections) {
                    section.name = section.name + " (" + section.platform + ")"
                }
            }

            var totalMatches = 0
            var totalWins = 0
            var totalKills = 0
            var totalPlaceB = 0
            var totalPlaceC = 0

            // These indexes follow the row order set in Section.createFromJSON: 0 matches, 1 wins,
            // 3 kills, 6 and 7 the two placement counts; reordering those rows would make these
            // casts fail or sum the wrong values.
            for (section in sections) {
                totalMatches += section.stats[0].rawValue!! as Int
                totalWins += section.stats[1].rawValue!! as Int
                totalKills += section.stats[3].rawValue!! as Int
                totalPlaceB += section.stats[6].rawValue!! as Int
                totalPlaceC += section.stats[7].rawValue!! as Int
            }

            val allStats = ArrayList<OldAccount.Section.Stat>()
            allStats.add(OldAccount.Section.Stat("Matches Played", totalMatches.formatToThousands(), totalMatches))
            allStats.add(OldAccount.Section.Stat("Wins", totalWins.formatToThousands(), totalWins))

            val winPercentage = (totalWins / totalMatches.toFloat() * 100).roundToString(2) + "%"
            allStats.add(OldAccount.Section.Stat("Win Percentage", winPercentage))
            allStats.add(OldAccount.Section.Stat("Kills", totalKills.formatToThousands(), totalKills))

            val lostMatches = totalMatches - totalWins
            // Both ratios fall back to a divisor of 1, so 40 kills with no lost matches gives 40
            // before rounding.
            val kdRatio = (totalKills / (if (lostMatches == 0) 1 else lostMatches).toFloat()).roundToString(2)
            allStats.add(OldAccount.Section.Stat("K/D ratio", kdRatio))

            val killsPerMatch = (totalKills / (if (totalMatches == 0) 1 else totalMatches).toFloat()).roundToString(2)
            allStats.add(OldAccount.Section.Stat("Kills per Match", killsPerMatch))

            // Placement labels differ per mode, so the lifetime rows name every threshold;
            // totalPlaceB adds the Solo Top 10, Duo Top 5 and Squad Top 3 counts.
            allStats.add(OldAccount.Section.Stat("Top 10/5/3", totalPlaceB.formatToThousands(), totalPlaceB))
            allStats.add(OldAccount.Section.Stat("Top 25/12/6", totalPlaceC.formatToThousands(), totalPlaceC))

            // Inserting at 0 shifts the parsed sections up by one, so the swap below acts on the
            // second and third parsed sections.
            sections.add(0, OldAccount.Section("Lifetime", null, allStats))

            if (sections.size >= 4) { // swap the sections at positions 2 and 3
                Collections.swap(sections, 2, 3)
            }

            val name = root.getJSONObject("details").getString("displayName")
            return OldAccount(name, platformLabel, sections)
        }
    }
}

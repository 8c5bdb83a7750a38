/*
 * Turns a player stats JSON response into display-ready models. FMAccount reads the player's
 * display name and builds one Overview for each element of the overviews array. Each Overview
 * pairs a summary object with every non-null per-mode stats object, and builds a Section from
 * each, so sections[0] is always the summary, keyed "total". A Section drops ignored and
 * percentile keys, turns the rest into Stat values through Stat.create, puts them in a fixed
 * display order and marks the stat with the highest percentile. An unexpected section name or an
 * unmapped stat key throws an Exception instead of being skipped.
 */
package com.evberel.royalestats.models

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.evberel.royalestats.utilities.formatToThousands
import com.evberel.royalestats.utilities.roundToString
import java.util.AbstractMap

data class FMAccount(val name: String,
                     val overviews: List<Overview>) {

    companion object Factory {
        /**
         * Expects player.currentDisplayName and an overviews array; a missing member fails on
         * access.
         */
        fun createFromJson(json: JsonObject): FMAccount =
                FMAccount(name = json.getAsJsonObject("player").getAsJsonPrimitive("currentDisplayName").asString,
                overviews = ArrayList<Overview>().apply {
                    // Keeps the order of the JSON array, so overviews line up with the response.
                    for (overview in json.getAsJsonArray("overviews"))
                        add(Overview.createFromJson(overview.asJsonObject))
                })
    }

    data class Overview(val name: String,
                        val platform: String,
                        val sections: List<Section>) {

        companion object Factory {
            fun createFromJson(jsonObject: JsonObject): Overview {


                // A JSON null in seasonSummary marks a lifetime overview; otherwise seasonSummary
                // is read as an object holding _season.
                val isLifetimeStats: Boolean = (jsonObject.get("seasonSummary") is JsonNull)

                val name = when {
                    // For a season, the _season text has dashes replaced by spaces and its first
                    // letter upper-cased.
                    isLifetimeStats -> "Lifetime"
                    else -> jsonObject.get("seasonSummary")
                        .asJsonObject.getAsJsonPrimitive("_season")
                        .asString.replace("-", " ").capitalize()
                }

                // Decides which summary object becomes the "total" section.
                val key = when {
                    isLifetimeStats -> "lifetimeSummary"
                    else -> "seasonSummary"
                }


                // The summary goes first under the fixed key "total", which Section.createFromJson
                // uses to tell it apart from modes. It is followed by each stats entry whose value
                // is not JSON null, in JSON order.
                val statsToCreate: ArrayList<Map.Entry<String, JsonElement>> = ArrayList<Map.Entry<String, JsonElement>>()
                        .apply {
                            add(AbstractMap.SimpleEntry("total", jsonObject.get(key)))
                            addAll(jsonObject.getAsJsonObject("stats")
                                    .entrySet()
                                    .filter { it.value !is JsonNull })
                        }


                // The platform is read from the first non-null mode section, which follows the total summary
                val platform: String = statsToCreate[1].value.asJsonObject.getAsJsonPrimitive("platform")
                        .asString
                        .toUpperCase()

                return Overview(
                        name = "$name ($platform)",
                        platform = platform,
                        sections = ArrayList<Overview.Section>()
                            .apply { statsToCreate.forEach { add(Overview.Section.createFromJson(it)) } }
                )
            }
        }

        data class Section(
                val name: String,
                val rank: String?,
                val stats: List<Stat>,
                val bestStatIndex: Int?) {

            companion object Factory {
                /**
                 * Takes one (section name, JSON object) pair as built by Overview.createFromJson.
                 */
                fun createFromJson(jsonEntry: Map.Entry<String, JsonElement>): Section {

                    val name: String = jsonEntry.key
                    val statsObject: JsonObject = jsonEntry.value.asJsonObject

                    val isLifetimeStats: Boolean = name == "total"

                    // Only mode sections carry a rank, shown as "#" plus the thousands-formatted
                    // number.
                    val rank: String? = if (!isLifetimeStats)
                        "#" + formatToThousands(statsObject.getAsJsonPrimitive("rank").asInt)
                    else
                        null


                    // Mode sections nest their values under "stats"; the total summary holds them
                    // directly.
                    val statsToAdd: Set<Map.Entry<String, JsonElement>> =
                        if (!isLifetimeStats) statsObject.getAsJsonObject("stats").entrySet()
                        else statsObject.entrySet()


                    // Looks up the companion key, for example "kills" leads to "killsPercentile".
                    // A missing key throws, and a JSON null yields no percentile.
                    fun getPercentileBuddy(caller: String): Float? {
                        val buddy = statsToAdd.find { it.key == caller + "Percentile" }
                                ?: throw Exception("Percentile buddy not found for caller")
                        return if (buddy.value is JsonNull) null else buddy.value.asFloat
                    }





                    val stats: ArrayList<Stat> = ArrayList<Stat>()
                            .apply {
                                for (stat in statsToAdd) {
                                    val statKey: String = stat.key
                                    // Stops at the first key containing "Percentile", so any value
                                    // key after it is never read; this relies on JSON order
                                    // putting values first.
                                    if (statKey.contains("Percentile")) break

                                    // These keys are skipped for every section.
                                    val IGNORED_STATS_GENERAL = listOf("scorePerMinute", "timePlayed", "avgMatchTime",
                                            "placetop1",
                                            "killsPerMinute", "scorePerMinute", "deaths")
                                    if (statKey in IGNORED_STATS_GENERAL) continue

                                    // Each mode keeps two placement stats: solo keeps 10 and 25,
                                    // duo keeps 5 and 12, squad keeps 3 and 6.
                                    val IGNORED_STATS_SOLO = listOf("placetop3", "placetop5", "placetop6", "placetop12")
                                    val IGNORED_STATS_DUO = listOf("placetop3", "placetop6", "placetop10", "placetop25")
                                    val IGNORED_STATS_SQUAD = listOf("placetop5", "placetop10", "placetop12", "placetop25")
                                    val IGNORED_STATS_TOTAL = listOf("_season", "timePlayed")

                                    // A section name other than these four throws.
                                    val ignoredStatsType = when (name) {
                                        "solo" -> IGNORED_STATS_SOLO
                                        "duo" -> IGNORED_STATS_DUO
                                        "squad" -> IGNORED_STATS_SQUAD
                                        "total" -> IGNORED_STATS_TOTAL
                                        else -> throw Exception()
                                    }

                                    if (statKey in ignoredStatsType) continue

                                    val rawValue = when {
                                        // A JSON null value is shown as 0.
                                        stat.value is JsonNull -> 0
                                        else -> stat.value.asNumber
                                    }

                                    val rawPercentile = when {
                                        // The total section never gets percentiles. A null value,
                                        // which became 0 above, also gets none.
                                        isLifetimeStats || rawValue == 0 -> null
                                        else -> getPercentileBuddy(statKey)
                                    }

                                    add(Stat.create(
                                            rawName = statKey,
                                            rawValue = rawValue,
                                            percentile = rawPercentile))
                                }
                            }

                    fun getStat(name: String): Stat? = stats.find { it.name == name }

                    // Matches whichever of Top 3, 5 or 10 the mode kept; together with
                    // getStatPlaceC it fills the last two display slots.
                    fun getStatPlaceB(): Stat? = stats.find { it.name == "Top 10" || it.name == "Top 3" || it.name == "Top 5" }

                    fun getStatPlaceC(): Stat? = stats.find { it.name == "Top 12" || it.name == "Top 25" || it.name == "Top 6" }

                    // Puts the stats into display order, leaving out the ones that are missing
                    fun sortStats(stats: ArrayList<Stat>) {
                        // getStat reads the outer stats list, so all lookups run before the list
                        // is cleared. Any stat not matched here, such as an extra placement in the
                        // total section, is dropped.
                        val sortedStats = arrayListOf(
                                getStat("Matches Played"),
                                getStat("Wins"),
                                getStat("Win Percentage"),
                                getStat("K/D ratio"),
                                getStat("Kills"),
                                getStat("Kills per Match"),
                                getStat("Score"),
                                getStat("Score per Match"),
                                getStatPlaceB(),
                                getStatPlaceC()).filterNotNull()
                        // Clears the list that getStat just searched, so the sorted copy must
                        // already be built.
                        stats.clear()
                        stats.addAll(sortedStats)
                    }

                    sortStats(stats)

                    // Index, after sorting, of the first stat with the highest raw percentile, or
                    // null when no stat has one. For example, percentiles [null, 0.5, 0.9, 0.9]
                    // give 2.
                    val bestStatIndex: Int? =
                            stats
                                    .filter { it.percentileRaw != null }
                                    .let { it.takeIf { it.isNotEmpty() }
                                            ?.map { it.percentileRaw!! }
                                            ?.max()
                                            ?.let {
                                                var result: Int? = null
                                                for (i in stats.indices)
                                                    if (stats[i].percentileRaw == it) {
                                                        result = i
                                                        break
                                                    }

                                                result
                                            } }


                    return Section(name = name,
                            rank = rank,
                            stats = stats,
                            bestStatIndex = bestStatIndex)
                }
            }

            data class Stat(
                    val name: String,
                    val value: String,
                    val percentile: String?,
                    val percentileRaw: Float?) {

                companion object Factory {
                    /**
                     * Maps a raw key and number to a display label, a formatted value and an
                     * optional percentile text. An unknown key throws.
                     */
                    fun create(rawName: String, rawValue: Number, percentile: Float?): Stat {
                        // Placement keys become "Top" plus the digits after "top", so "placetop10"
                        // splits into ["place", "10"] and gives "Top 10".
                        val name: String = when (rawName) {
                            "placetop5",
                            "placetop10",
                            "placetop12",
                            "placetop25",
                            "placetop1",
                            "placetop3",
                            "placetop6" -> "Top " + rawName.split(Regex("top"))[1]

                            "wins",
                            "kills",
                            "score" -> rawName.capitalize()

                            "kdRatio" -> "K/D ratio"
                            "scorePerMatch" -> "Score per Match"
                            "matchesPlayed" -> "Matches Played"
                            "killsPerMatch" -> "Kills per Match"
                            "winRate" -> "Win Percentage"

                            else -> throw Exception("Statname not supported")

                        }


                        // The four ratio stats keep decimals; every other stat is truncated with
                        // toInt and formatted in thousands.
                        val value: String =
                                when (name) {
                                    "Win Percentage",
                                    "K/D ratio",
                                    "Kills per Match",
                                    "Score per Match" -> {

                                        val rawFloat: Float = rawValue.toFloat()
                                        roundToString(when {
                                            // winRate is a fraction, so 0.1234 becomes 12.34
                                            // before rounding to 2 digits and then gets "%".
                                            name == "Win Percentage" -> rawFloat * 100
                                            else -> rawFloat
                                        }, 2) + when {
                                            name == "Win Percentage" -> "%"
                                            else -> ""
                                        }

                                    }

                                    else -> formatToThousands(rawValue.toInt())
                                }


                        // A raw percentile p is shown as the share above the player: 0.953 gives
                        // about 4.7, shown as "Top 4.7%".
                        val finalPercentile: String? = if (percentile != null) {
                            val result = (roundToString((1- percentile)*100, 1))
                            "Top " + when {
                                // When rounding gives "0.0", the text reads "Top < 0.1%" rather
                                // than a zero percent.
                                result == "0.0" -> "< 0.1"
                                else -> result
                            } + "%"
                        } else null


                        // Keeps the raw percentile so that bestStatIndex can compare stats
                        // numerically.
                        return Stat(name = name,
                                value = value,
                                percentile = finalPercentile,
                                percentileRaw = percentile)
                    }
                }
            }
        }
    }
}

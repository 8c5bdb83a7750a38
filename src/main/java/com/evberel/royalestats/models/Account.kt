/*
 * Turns raw JSON stat entries into a per-account stats summary. Stat.createFromJSON reads one
 * entry, taking its label, platform and gamemode from underscore-separated parts of its "name".
 * Section.createListFromStats groups stats into sections named like "Solo (PC)", adds missing base
 * stats and derived ratios, then orders them. Account.create groups those sections by platform,
 * orders Solo/Duo/Squad within each, puts a summed "Lifetime" section first, and strips platform
 * suffixes when only one platform exists. Lists are reordered in place, and sortStats throws
 * unless calculateRemainingStats has already added the derived stats.
 */
package com.evberel.royalestats.models

import com.google.gson.JsonObject
import com.evberel.royalestats.utilities.formatToThousands
import com.evberel.royalestats.utilities.roundToString

data class Account (val name: String, val platform: String, val sections: List<Section>) {

  companion object Factory {
    /**
     * Clears and refills the caller's list, and the returned Account holds that same list. Every
     * section name must read "<Gamemode> (<Platform>)", or the split index or the else branches
     * throw.
     */
    fun create(name: String, sections: MutableList<Section>): Account {
      // orders the sections of a single platform as Solo, Duo, Squad
      fun sortSections(sections: MutableList<Section>) {
        // If two sections share a gamemode, the later one overwrites the earlier and the earlier
        // is dropped from the list.
        var soloSection: Section? = null
        var duoSection: Section? = null
        var squadSection: Section? = null
        for (section in sections) {
          when (section.name.split(" ", limit = 2)[0]) {
            "Solo" -> soloSection = section
            "Duo" -> duoSection = section
            "Squad" -> squadSection = section
            else -> throw Exception("Gamemode '${section.name.split(" ", limit = 2)[0]}' not found")
          }
        }

        sections.clear()
        if (soloSection != null) sections.add(soloSection)
        if (duoSection != null) sections.add(duoSection)
        if (squadSection != null) sections.add(squadSection)
      }

      //account level
      val platforms: List<String> = sections.map { it.name.split(" ", limit = 2)[1]
          .replace("[()]".toRegex(), "") }
          .distinct()
      // For example, sections "Solo (PC)" and "Duo (PS4)" give platforms ["PC", "PS4"] and
      // platform "PC, PS4".
      val platform: String = platforms.joinToString(separator = ", ")

      var pcSections: MutableList<Section> = mutableListOf()
      var ps4Sections: MutableList<Section> = mutableListOf()
      var xb1Sections: MutableList<Section> = mutableListOf()

      for (section in sections) {
        when (section.name.split(" ", limit = 2)[1]) {
          "(PC)" -> pcSections.add(section)
          "(PS4)" -> ps4Sections.add(section)
          "(XB1)" -> xb1Sections.add(section)
          else -> throw Exception("Platform '${section.name.split(" ", limit = 2)[1]}' not found")
        }
      }

      // Platforms end up in the fixed order PC, PS4, XB1, whatever order the input had.
      if (pcSections.isNotEmpty()) sortSections(pcSections)
      if (ps4Sections.isNotEmpty()) sortSections(ps4Sections)
      if (xb1Sections.isNotEmpty()) sortSections(xb1Sections)

      sections.clear()
      sections.addAll(pcSections)
      sections.addAll(ps4Sections)
      sections.addAll(xb1Sections)

      //lifetime section
      var totalMatches = 0
      var totalWins = 0
      var totalKills = 0
      var totalScore = 0
      var totalPlaceB = 0
      var totalPlaceC = 0
      // Place stats are summed across gamemodes, so a Solo "Top 10" of 4 plus a Duo "Top 5" of 3
      // gives a "Top 10/5/3" of 7.
      for (section in sections) {
        totalMatches += section.getStat("Matches Played").rawValue ?: throw NullPointerException()
        totalWins += section.getStat("Wins").rawValue ?: throw NullPointerException()
        totalKills += section.getStat("Kills").rawValue ?: throw NullPointerException()
        totalScore += section.getStat("Score").rawValue ?: throw NullPointerException()
        totalPlaceB += section.getStatPlaceB().rawValue ?: throw NullPointerException()
        totalPlaceC += section.getStatPlaceC().rawValue ?: throw NullPointerException()
      }
      val lifetimeStats: MutableList<Section.Stat> = mutableListOf()
      lifetimeStats.add(Section.Stat(label = "Matches Played", value = formatToThousands(totalMatches), rawValue = totalMatches))
      lifetimeStats.add(Section.Stat(label = "Wins", value = formatToThousands(totalWins), rawValue = totalWins))
      lifetimeStats.add(Section.Stat(label = "Kills", value = formatToThousands(totalKills), rawValue = totalKills))
      lifetimeStats.add(Section.Stat(label = "Score", value = formatToThousands(totalScore), rawValue = totalScore))
      lifetimeStats.add(Section.Stat(label = "Top 10/5/3", value = formatToThousands(totalPlaceB), rawValue = totalPlaceB))
      lifetimeStats.add(Section.Stat(label = "Top 25/12/6", value = formatToThousands(totalPlaceC), rawValue = totalPlaceC))
      // The Lifetime section gets its ratios from the summed totals rather than by averaging each
      // section's ratios. Its combined place labels are found directly, so the gamemode lookup in
      // getStatPlaceB and getStatPlaceC, which would throw for "Lifetime", is never reached.
      val lifetime = Section(name = "Lifetime", stats = lifetimeStats).also { it.calculateRemainingStats() }
      lifetime.sortStats()
      sections.add(0, lifetime)

      // "Solo (PC)" becomes "Solo", while "Lifetime" has no space and stays unchanged.
      if (platforms.size == 1) for (section in sections) section.removePlatformSuffix()

      return Account(name = name, platform = platform, sections = sections)
    }
  }

  data class Section(var name: String, val stats: MutableList<Stat>) {

    data class Stat(
        val label: String,
        val value: String,
        val rawValue: Int? = null,
        val gamemode: String? = null,
        val platform: String? = null
    ) {
      companion object Factory {
        /**
         * Index 1 of the underscore-split name is the stat kind, index 2 the platform and index 4
         * the gamemode code, so a name with fewer than five parts throws. A null return marks
         * entries the caller should skip.
         */
        fun createFromJSON(statJsonObject: JsonObject): Stat? {
          // The value is read before the label check, so even skipped kinds need an integer
          // "value".
          val value = statJsonObject.getAsJsonPrimitive("value").asInt
          val label: String? =
              statJsonObject.getAsJsonPrimitive("name").asString.split("_").let {
                when (it[1]) {
                  "lastmodified" -> null
                  "minutesplayed" -> null
                  "matchesplayed" -> "Matches Played"
                  "placetop1" -> "Wins"
                  "kills" -> "Kills"
                  "score" -> "Score"
                  "placetop3" -> "Top 3"
                  "placetop5" -> "Top 5"
                  "placetop6" -> "Top 6"
                  "placetop10" -> "Top 10"
                  "placetop12" -> "Top 12"
                  "placetop25" -> "Top 25"
                  else -> throw Exception("Label not found")
                }
              }
          if (label == null) return null
          // Uppercasing lets the platform part match Account.create's "(PC)", "(PS4)" and "(XB1)"
          // cases regardless of its case in the input.
          val platform: String = statJsonObject.getAsJsonPrimitive("name").asString.split("_")[2].toUpperCase()
          val gamemode: String = statJsonObject.getAsJsonPrimitive("name").asString.split("_")[4].let {
            when (it) {
              "p2" -> "Solo"
              "p10" -> "Duo"
              "p9" -> "Squad"
              else -> throw Exception("Gamemode string not recognized")
            }
          }
          return Stat(label = label, value = formatToThousands(value), rawValue = value, gamemode = gamemode, platform = platform)
        }
      }
    }

    companion object Factory {
      fun createListFromStats(stats: List<Stat>): MutableList<Section> {
        val sections: MutableList<Section> = mutableListOf()
        for (rawStat in stats) {
          // A stat with gamemode "Duo" and platform "PS4" goes into section "Duo (PS4)". Sections
          // keep the order in which their names first appear.
          val sectionName = "${rawStat.gamemode} (${rawStat.platform})"
          val matchingSection: Section? = sections.find { sectionName == it.name }
          if (matchingSection == null) {
            val newSection = Section(name = sectionName, stats = mutableListOf(rawStat))
            sections.add(newSection)
          } else {
            matchingSection.stats.add(rawStat)
          }
        }

        for (section in sections) {
          section.calculateRemainingStats()
          section.sortStats()
        }

        return sections
      }
    }

    /**
     * Base stats that are missing get appended as zero. Each call appends three derived stats, so
     * a second call leaves duplicates, and getStat returns the first.
     */
    fun calculateRemainingStats() {
      try {
        // getStat throws when the label is absent, so this catch also covers a Score that was
        // never reported.
        if (this.getStat("Score").rawValue == null) throw NullPointerException()
      } catch (e: Exception) {
        stats.add(Stat("Score", "0", 0))
      }

      var wins: Int
      try {
        wins = getStat("Wins").rawValue ?: throw NullPointerException()
      } catch (e: Exception) {
        stats.add(Stat("Wins", "0", 0))
        wins = 0
      }
      var matches: Int
      try {
        matches = getStat("Matches Played").rawValue ?: throw NullPointerException()
      } catch (e: Exception) {
        stats.add(Stat("Matches Played", "0", 0))
        matches = 0
      }
      // With 5 wins in 50 matches, 10.0 is passed to roundToString. With zero matches, float
      // division gives NaN or Infinity instead of throwing.
      stats.add(Stat("Win Percentage", "${(wins.toFloat()/matches.toFloat() * 100).roundToString(2)}%"))
      var kills: Int
      try {
        kills = getStat("Kills").rawValue ?: throw NullPointerException()
      } catch (e: Exception) {
        stats.add(Stat("Kills", "0", 0))
        kills = 0
      }
      // Non-winning matches count as deaths: 120 kills, 50 matches and 10 wins give 120/40 = 3.0.
      stats.add(Stat("K/D ratio", (kills.toFloat()/(matches-wins)).roundToString(2)))
      // Using the same figures, 120 kills over 50 matches gives 2.4.
      stats.add(Stat("Kills per Match", (kills.toFloat()/matches).roundToString(2)))
    }

    /**
     * Rebuilds the list in a fixed order of nine entries and drops any stat not picked. It throws
     * if a base or derived stat is missing, while absent place stats come back as zero stats and
     * are inserted here.
     */
    fun sortStats() {
      val newStats: MutableList<Stat> = mutableListOf(
          getStat("Matches Played"),
          getStat("Wins"),
          getStat("Win Percentage"),
          getStat("Kills"),
          getStat("K/D ratio"),
          getStat("Kills per Match"),
          getStatPlaceB(),
          getStatPlaceC(),
          getStat("Score")
      )
      stats.clear()
      stats.addAll(newStats)
    }

    /**
     * Keeps only the text before the first space.
     */
    fun removePlatformSuffix() { name = name.split(" ", limit = 2)[0] }

    /**
     * Returns the first stat with this label and throws a plain Exception when there is none,
     * which calculateRemainingStats relies on catching.
     */
    fun getStat(label: String): Stat {
      for (stat in stats) if (stat.label == label) return stat
      throw Exception("Didn't found stat")
    }

    /**
     * The middle place tier is Top 10 for Solo, Top 5 for Duo and Top 3 for Squad. The zero
     * fallback is only returned here and is not stored in stats.
     */
    fun getStatPlaceB(): Stat {
      for (stat in stats) if (stat.label in listOf("Top 10/5/3", "Top 10", "Top 5", "Top 3")) return stat
      val label: String = when (name.split(" ")[0]) {
        "Solo" -> "Top 10"
        "Duo" -> "Top 5"
        "Squad" -> "Top 3"
        else -> throw Exception("Gamemode not recognized")
      }
      return Stat(label = label, value = "0", rawValue = 0)
    }

    /**
     * The outer place tier is Top 25 for Solo, Top 12 for Duo and Top 6 for Squad, with the same
     * zero fallback as getStatPlaceB.
     */
    fun getStatPlaceC(): Stat {
      for (stat in stats) if (stat.label in listOf("Top 25/12/6", "Top 12", "Top 25", "Top 6")) return stat
      val label: String = when (name.split(" ")[0]) {
        "Solo" -> "Top 25"
        "Duo" -> "Top 12"
        "Squad" -> "Top 6"
        else -> throw Exception("Gamemode not recognized")
      }
      return Stat(label = label, value = "0", rawValue = 0)
    }
  }
}

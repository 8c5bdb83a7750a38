/*
 * Tests the app's parsing and totalling rules without the UI. It covers stat names turned into
 * labels, platforms and modes, Account's section order and lifetime sums, the stats site's
 * overviews and percentiles, OldAccount's totals, Item stats, and the recent-name list. Each test
 * builds its input inline and checks the parsers' output, and no state is shared between tests.
 */
package com.evberel.royalestats

import com.evberel.royalestats.models.Account
import com.evberel.royalestats.models.FMAccount
import com.evberel.royalestats.models.Item
import com.evberel.royalestats.models.OldAccount
import com.evberel.royalestats.utilities.SharedPrefsManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies the application context that SharedPrefsManager needs and a working
 * org.json for OldAccount.
 */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * Builds one stat as the parser receives it, a Gson object with a name and a value; the result
     * is nullable, because skipped stat names give null.
     */
    private fun stat(name: String, value: Int) = Account.Section.Stat.createFromJSON(
            JsonObject().apply { addProperty("name", name); addProperty("value", value) })

    /**
     * mapNotNull drops the skipped stats, so callers may pass names that the parser ignores.
     */
    private fun account(vararg stats: Pair<String, Int>) =
            Account.create("Player", Account.Section.createListFromStats(stats.mapNotNull { stat(it.first, it.second) }))

    @Test
    fun statLabelsPlatformsAndModes() {
        // Each part of the name sets a field: placetop1 gives Wins, ps4 the platform and p10 Duo,
        // and 1234 is shown with a grouping comma.
        val wins = stat("br_placetop1_ps4_m0_p10", 1234)!!
        assertEquals(listOf("Wins", "1,234", "PS4", "Duo"), listOf(wins.label, wins.value, wins.platform, wins.gamemode))
        // Played minutes and last-modified stats are skipped with null, while an unknown stat kind
        // or an unknown mode number throws.
        assertNull(stat("br_minutesplayed_pc_m0_p2", 5))
        assertNull(stat("br_lastmodified_pc_m0_p2", 5))
        assertThrows(Exception::class.java) { stat("br_revives_pc_m0_p2", 1) }
        assertThrows(Exception::class.java) { stat("br_kills_pc_m0_p7", 1) }
    }

    @Test
    fun accountOrdersSectionsAndTotalsLifetime() {
        // Three modes on two platforms, given Duo first, so the section order below comes from the
        // mode and not from the input order.
        val account = account("br_matchesplayed_pc_m0_p10" to 10, "br_placetop1_pc_m0_p10" to 2, "br_kills_pc_m0_p10" to 8,
                "br_placetop5_pc_m0_p10" to 4, "br_matchesplayed_pc_m0_p2" to 40, "br_placetop1_pc_m0_p2" to 4,
                "br_kills_pc_m0_p2" to 36, "br_score_pc_m0_p2" to 400, "br_placetop10_pc_m0_p2" to 9,
                "br_matchesplayed_ps4_m0_p9" to 20, "br_placetop1_ps4_m0_p9" to 5, "br_kills_ps4_m0_p9" to 30)
        assertEquals("PC, PS4", account.platform)
        assertEquals(listOf("Lifetime", "Solo (PC)", "Duo (PC)", "Squad (PS4)"), account.sections.map { it.name })
        // Lifetime sums every section: matches 10+40+20=70 and wins 2+4+5=11 give 15.71%. Kills
        // 8+36+30=74 over 70−11=59 deaths give 1.25, and 74/70 gives 1.06. Solo's placetop10 9
        // plus Duo's placetop5 4 give 13.
        assertEquals(listOf("Matches Played" to "70", "Wins" to "11", "Win Percentage" to "15.71%", "Kills" to "74",
                "K/D ratio" to "1.25", "Kills per Match" to "1.06", "Top 10/5/3" to "13", "Top 25/12/6" to "0", "Score" to "400"),
                account.sections[0].stats.map { it.label to it.value })
        // Squad's second placing stat is Top 3, and it shows 0 when no such stat was given.
        assertEquals(listOf("Top 3", "0"), account.sections[3].getStatPlaceB().let { listOf(it.label, it.value) })

        // With one platform, the section names drop the platform suffix.
        val single = account("br_matchesplayed_xb1_m0_p2" to 3, "br_placetop1_xb1_m0_p2" to 3, "br_kills_xb1_m0_p2" to 6)
        assertEquals(listOf("Lifetime", "Solo"), single.sections.map { it.name })
        // 3 wins in 3 matches leave 0 deaths, so 6 kills over 0 show as Infinity.
        assertEquals("Infinity", single.sections[1].getStat("K/D ratio").value)

        assertThrows(Exception::class.java) { Account.create("P", mutableListOf(Account.Section("Solo (PS5)", mutableListOf()))) }
        assertThrows(Exception::class.java) { Account.create("P", mutableListOf(Account.Section("Trio (PC)", mutableListOf()))) }
    }

    @Test
    fun statsSiteProfileParsing() {
        // Solo has a null kdRatio and Duo is null; the second overview has only a season summary,
        // named "season-5".
        val json = JsonParser.parseString("""{"player":{"currentDisplayName":"Z"},"overviews":[
            {"seasonSummary":null,"lifetimeSummary":{"matchesPlayed":10,"wins":1,"timePlayed":5},
             "stats":{"solo":{"platform":"pc","rank":1234,"stats":{"matchesPlayed":10,"wins":1,"placetop5":3,"placetop10":4,
                "deaths":9,"kdRatio":null,"matchesPlayedPercentile":0.9996,"winsPercentile":0.987,"placetop10Percentile":0.5,
                "kills":7}},"duo":null}},
            {"seasonSummary":{"_season":"season-5","wins":2},
             "stats":{"duo":{"platform":"ps4","rank":5,"stats":{"wins":2,"placetop5":1,"placetop10":8,"winsPercentile":0.4,
                "placetop5Percentile":0.6}}}}]}""").asJsonObject
        val account = FMAccount.createFromJson(json)
        assertEquals(listOf("Lifetime (PC)", "Season 5 (PS4)"), account.overviews.map { it.name })

        // The null duo is skipped, so the first overview holds the total, built from
        // lifetimeSummary, and solo.
        val (total, solo) = account.overviews[0].sections
        assertEquals(listOf("total", "solo"), listOf(total.name, solo.name))
        assertEquals(listOf(null, "#1,234"), listOf(total.rank, solo.rank))
        // timePlayed is not listed, and the total has no rank and no percentiles, so it has no
        // best stat.
        assertEquals(listOf("Matches Played", "Wins"), total.stats.map { it.name })
        assertNull(total.bestStatIndex)
        assertEquals(listOf("Matches Played", "Wins", "K/D ratio", "Top 10"), solo.stats.map { it.name })
        // A percentile p shows as Top (1−p)×100 to one decimal: 0.987 gives 1.3% and 0.5 gives
        // 50.0%, while 0.9996 gives 0.04%, shown as below 0.1%.
        assertEquals(listOf("Top < 0.1%", "Top 1.3%", null, "Top 50.0%"), solo.stats.map { it.percentile })
        // The best stat is the one with the smallest top share, here Matches Played.
        assertEquals(0, solo.bestStatIndex)

        val duo = account.overviews[1].sections[1]
        assertEquals(listOf("Wins", "Top 5"), duo.stats.map { it.name })
        // Wins at 0.4 is top 60% and Top 5 at 0.6 is top 40%, so index 1 is the best.
        assertEquals(1, duo.bestStatIndex)
    }

    @Test
    fun oldAccountTotalsAndSectionOrder() {
        // One mode of the older server's JSON, with placeA as wins; placeB 1 and placeC 2 are the
        // same in every mode.
        fun mode(p: Int, platform: String, games: Int, wins: Int, kills: Int) =
                """{"p":$p,"platform":"$platform","games":$games,"placeA":$wins,"kills":$kills,"placeB":1,"placeC":2}"""
        val account = OldAccount.createFromJSON(JSONObject("""{"details":{"displayName":"Q"},"stats":[
            ${mode(2, "pc", 10, 10, 30)},${mode(10, "pc", 5, 5, 5)},${mode(9, "pc", 1200, 1200, 0)}]}"""))
        // This order matches neither the input (p2, p10, p9) nor Account's Solo, Duo, Squad.
        assertEquals(listOf("Lifetime", "Solo", "Squad", "Duo"), account.sections.map { it.name })
        assertEquals("pc", account.platform)
        val lifetime = account.sections[0].stats.associate { it.label to it.value }
        // Totals over 1,215 matches: 35 kills over 0 deaths show as 35.00, not Infinity as in
        // Account, and 35/1215 gives 0.03. The two placing totals are 3×1 and 3×2.
        assertEquals(listOf("1,215", "1,215", "100.00%", "35.00", "0.03", "3", "6"), listOf(lifetime["Matches Played"],
                lifetime["Wins"], lifetime["Win Percentage"], lifetime["K/D ratio"], lifetime["Kills per Match"],
                lifetime["Top 10/5/3"], lifetime["Top 25/12/6"]))
        assertEquals(listOf("Top 3", "Top 6"), account.sections[2].stats.subList(6, 8).map { it.label })
        // Index 4 is the K/D in each mode: 30 and 5 kills over 0 deaths, and 0 over 0 gives 0.00.
        assertEquals(listOf("30.00", "0.00", "5.00"), account.sections.drop(1).map { it.stats[4].value })

        val crossPlay = OldAccount.createFromJSON(JSONObject("""{"details":{"displayName":"Q"},"stats":[
            ${mode(2, "pc", 10, 1, 3)},${mode(2, "ps4", 4, 0, 2)}]}"""))
        assertEquals("pc, ps4", crossPlay.platform)
        assertEquals(listOf("Lifetime", "Solo (pc)", "Solo (ps4)"), crossPlay.sections.map { it.name })
        // 5 kills over (10+4)−(1+0)=13 deaths give 0.38.
        assertEquals("0.38", crossPlay.sections[0].stats[4].value)
        assertThrows(IllegalArgumentException::class.java) {
            OldAccount.createFromJSON(JSONObject("""{"details":{"displayName":"Q"},"stats":[${mode(7, "pc", 1, 0, 0)}]}"""))
        }
    }

    @Test
    fun itemStatsHeadshotsAndRarity() {
        fun item(json: String) = Item.createFromJSON(JsonParser.parseString(json).asJsonObject)
        val m4 = item("""{"name":"m4","imgSrc":"i","rarity":"Rare","damage":30,"Reload Time":"2","critchance":"1","durability":"5"}""")
        assertEquals("M4", m4.name)
        assertEquals(Item.Rarity.RARE, m4.rarity)
        // The reload time gets an s suffix and headshot damage is 30×2; critchance and durability
        // do not become stats.
        assertEquals(listOf("Rarity" to "Rare", "Damage" to "30", "Reload Time" to "2s", "Headshot damage" to "60"),
                m4.stats.map { it.label to it.value })
        // 33 damage gives 83 headshot damage here.
        assertEquals("83", item("""{"name":"pump","imgSrc":"i","rarity":"Epic","damage":33}""").stats.last().value)
        val grenade = item("""{"name":"Grenade","imgSrc":"i","rarity":"Common","damage":100,"description":"Boom"}""")
        // The grenade gets no headshot stat, and its description is kept apart from its stats.
        assertEquals(listOf("Rarity", "Damage"), grenade.stats.map { it.label })
        assertEquals("Boom", grenade.description)
        assertEquals("Semi-Auto Sniper", item("""{"name":"auto Sniper","imgSrc":"i","rarity":"Epic"}""").name)
        assertThrows(IllegalArgumentException::class.java) { item("""{"name":"x","imgSrc":"i","rarity":"Mythic"}""") }
    }

    @Test
    fun recentNamesMoveToTheEndAndKeepSixtyFour() {
        val context = RuntimeEnvironment.getApplication()
        // Adding "a" again moves it to the end rather than adding a second copy.
        listOf("a", "b", "a").forEach { SharedPrefsManager.addRecentName(it, context) }
        assertEquals(listOf("b", "a"), SharedPrefsManager.getRecentNames(context).toList())
        (1..70).forEach { SharedPrefsManager.addRecentName("n$it", context) }
        val names = SharedPrefsManager.getRecentNames(context)
        assertEquals(64, names.size)
        assertEquals(listOf("n7", "n70"), listOf(names.first(), names.last()))
    }
}

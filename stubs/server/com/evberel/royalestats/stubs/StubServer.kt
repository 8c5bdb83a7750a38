// Stub server: a small replacement, on this machine, for every site and server that the app calls
// (the game's news page and sign-in, account and stats services, the shop and leaks pages, the
// stats site and the app's own stats server), none of which can be reached here. HttpManager sends
// a request for https://<host>/<path> to <this server>/<host>/<path> when its royalestats.server
// property names this server. Every answer is computed from the data files in stubs/server/data.
package com.evberel.royalestats.stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream

/**
 * Answers HTTP requests on the loopback address by reading the first path segment as the host it
 * imitates and passing host, path, query, form and Authorization header to a handler that builds
 * JSON or HTML from the data files, which are read again on every request. Sign-in is a chain: a
 * password grant with the launcher client gives a launcher token, that token buys a one-time
 * exchange code, and the code with the game client gives a game token, which the account lookup
 * and stats routes require. Tokens and codes live only in memory, in concurrent sets shared by the
 * four worker threads, so they are lost when the server stops. Any exception becomes a 500 whose
 * body names the exception's class. Every body has "{images}" replaced by this server's URL plus
 * /images, and is gzipped when the request accepts gzip. Only start() creates and starts a server,
 * because the constructor is private.
 */
class StubServer private constructor(port: Int, private val dataDir: File) {

    private class Answer(val status: Int, val body: String, val type: String = "application/json")

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val launcherTokens = ConcurrentHashMap.newKeySet<String>()
    private val exchangeCodes = ConcurrentHashMap.newKeySet<String>()
    private val gameTokens = ConcurrentHashMap.newKeySet<String>()

    /**
     * The address to give HttpManager, such as http://127.0.0.1:40123.
     */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange ->
            val answer = try {
                answer(exchange)
            } catch (e: Exception) {
                Answer(500, """{"error":"${e.javaClass.simpleName}"}""")
            }
            val bytes = answer.body.replace("{images}", "$url/images").toByteArray()
            val gzip = exchange.requestHeaders.getFirst("Accept-Encoding")?.contains("gzip") == true
            exchange.responseHeaders.add("Content-Type", "${answer.type}; charset=utf-8")
            if (gzip) exchange.responseHeaders.add("Content-Encoding", "gzip")
            exchange.sendResponseHeaders(answer.status, 0)
            (if (gzip) GZIPOutputStream(exchange.responseBody) else exchange.responseBody).use { it.write(bytes) }
        }
    }

    fun stop() = server.stop(0)

    private fun data(name: String): JsonElement = JsonParser.parseString(File(dataDir, name).readText())

    private fun players() = data("players.json").asJsonObject

    private fun answer(exchange: HttpExchange): Answer {
        val segments = exchange.requestURI.rawPath.split("/").drop(1).map { URLDecoder.decode(it, "UTF-8") }
        val host = segments[0]
        val path = "/" + segments.drop(1).joinToString("/")
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            val pair = it.split("=", limit = 2)
            URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
        }
        val form = if (exchange.requestMethod == "POST") exchange.requestBody.reader().readText().split("&")
                .filter { it.isNotEmpty() }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        else emptyMap()
        val authorization = exchange.requestHeaders.getFirst("Authorization") ?: ""

        return when {
            host == "www.epicgames.com" && path == "/fortnite/news" -> newsPage()
            host == "www.stormshield.one" && path == "/pvp/sales" -> shopPage()
            // Reddit caps limit at 100 posts, but here any limit is taken as given, and a limit
            // that is not a number throws and gives a 500.
            host == "www.reddit.com" && path == "/r/FortniteLeaks/new.json" -> leaks(query["limit"]?.toInt() ?: 25)
            host == "account-public-service-prod03.ol.epicgames.com" && path == "/account/api/oauth/token" ->
                token(authorization, form)
            host == "account-public-service-prod03.ol.epicgames.com" && path == "/account/api/oauth/exchange" ->
                if (launcherTokens.contains(bearer(authorization))) json(JsonObject().apply {
                    addProperty("code", UUID.randomUUID().toString().also { exchangeCodes.add(it) })
                }) else Answer(401, "{}")
            host == "persona-public-service-prod06.ol.epicgames.com" && path == "/persona/api/public/account/lookup" ->
                withGameToken(authorization) { gameAccountLookup(query["q"] ?: "") }
            host == "fortnite-public-service-prod11.ol.epicgames.com" && path.startsWith("/fortnite/api/stats/accountId/") ->
                withGameToken(authorization) { gameStats(segments[5]) }
            host == "fortnitemaster.com" && path.startsWith("/p/stats/player-search/") -> statsSiteSearch(segments.last())
            host == "fortnitemaster.com" && path == "/p/new_api/prod/resource/get/profile" -> statsSiteProfile(query["id"] ?: "")
            host == "stats-server.example" && path == "/api/items" -> json(data("items.json"))
            host == "stats-server.example" && path.startsWith("/api/accounts/lookup/") ->
                statsServerPlayer(segments.last())?.let {
                    json(JsonObject().apply { add("displayName", it.get("displayName")) })
                } ?: Answer(404, "{}")
            host == "stats-server.example" && path.startsWith("/api/accounts/") -> statsServerAccount(segments[3], path.endsWith("/update"))
            host == "stats-server.example" && path == "/api/leaderboard" ->
                leaderboard(query["platform"] ?: "", query["gameMode"] ?: "", query["sortingType"] ?: "")
            else -> Answer(404, "Not found", "text/plain")
        }
    }

    private fun json(element: JsonElement) = Answer(200, gson.toJson(element))

    private fun html(body: String) = Answer(200, "<!DOCTYPE html><html><head>$body</html>", "text/html")

    /**
     * The news page carries its articles as JSON in its second script.
     */
    private fun newsPage(): Answer {
        val store = JsonObject().apply { add("BlogStore", data("news.json")) }
        return html("<script>var page = 'news';</script><script>window.__data = ${gson.toJson(store)};</script></head><body></body>")
    }

    /**
     * The weekly items' post, then the daily items' post.
     */
    private fun shopPage(): Answer {
        val shop = data("shop.json").asJsonObject
        fun post(items: JsonArray) = items.joinToString("", "<div class=\"post\">", "</div>") {
            val item = it.asJsonObject
            "<div class=\"card-with-image rarity--${item.get("rarity").asString}\"><strong>${item.get("name").asString}</strong>" +
                    "<span class=\"price\">${String.format(Locale.US, "%,d", item.get("price").asInt)}</span>" +
                    "<img src=\"${item.get("image").asString}\"></div>"
        }
        return html("</head><body>${post(shop.getAsJsonArray("weekly"))}${post(shop.getAsJsonArray("daily"))}</body>")
    }

    /**
     * Newest first, at most limit posts.
     */
    private fun leaks(limit: Int): Answer {
        val children = JsonArray()
        data("leaks.json").asJsonArray.map { it.asJsonObject }.sortedByDescending { it.get("created_utc").asLong }
                .take(limit).forEach { post -> children.add(JsonObject().apply { add("data", post) }) }
        // Reddit's listing also gives a kind for the listing and for each child, plus paging
        // fields such as after, but only data and children are built here.
        return json(JsonObject().apply { add("data", JsonObject().apply { add("children", children) }) })
    }

    /**
     * A launcher token for the configured credentials, or the game's token for a valid exchange code.
     */
    private fun token(authorization: String, form: Map<String, String>): Answer {
        val signIn = players().getAsJsonObject("signIn")
        val client = authorization.substringAfter("basic ", "")
        val token = when (form["grant_type"]) {
            "password" -> if (client == signIn.get("launcherClient").asString &&
                    form["username"] == signIn.get("email").asString && form["password"] == signIn.get("password").asString)
                UUID.randomUUID().toString().also { launcherTokens.add(it) } else null
            "exchange_code" -> if (client == signIn.get("gameClient").asString && exchangeCodes.remove(form["exchange_code"]))
                UUID.randomUUID().toString().also { gameTokens.add(it) } else null
            else -> null
        } ?: return Answer(400, """{"errorCode":"invalid_grant"}""")
        return json(JsonObject().apply { addProperty("access_token", token) })
    }

    private fun bearer(authorization: String) = authorization.substringAfter("bearer ", "")

    private fun withGameToken(authorization: String, answer: () -> Answer) =
            if (gameTokens.contains(bearer(authorization))) answer() else Answer(401, "{}")

    private fun gameAccounts() = players().getAsJsonArray("gameAccounts").map { it.asJsonObject }

    private fun gameAccountLookup(name: String): Answer {
        val account = gameAccounts().find { it.get("displayName").asString.equals(name, true) } ?: return Answer(404, "{}")
        return json(JsonObject().apply {
            add("id", account.get("id"))
            add("displayName", account.get("displayName"))
        })
    }

    /**
     * One entry a stat, named br_<stat>_<platform>_m0_<p2|p10|p9>.
     */
    private fun gameStats(id: String): Answer {
        val account = gameAccounts().find { it.get("id").asString == id } ?: return Answer(404, "{}")
        val stats = JsonArray()
        for ((platform, modes) in account.getAsJsonObject("stats").entrySet())
            for ((mode, values) in modes.asJsonObject.entrySet())
                for ((stat, value) in values.asJsonObject.entrySet())
                    stats.add(JsonObject().apply {
                        addProperty("name", "br_${stat}_${platform}_m0_$mode")
                        add("value", value)
                        addProperty("ownerType", 1)
                    })
        return json(stats)
    }

    private fun statsSitePlayers() = players().getAsJsonArray("statsSite").map { it.asJsonObject }

    /**
     * A search that matches no player still succeeds, with no "player" in its body.
     */
    private fun statsSiteSearch(name: String): Answer {
        val player = statsSitePlayers().find { it.get("displayName").asString.equals(name, true) } ?: return json(JsonObject())
        return json(JsonObject().apply {
            add("player", JsonObject().apply {
                add("id", player.get("id"))
                add("displayName", player.get("displayName"))
            })
        })
    }

    /**
     * The profile's overviews: the lifetime one, then each season, each with its modes' stats, the
     * value keys before the percentile keys, and a summary that totals the modes.
     */
    private fun statsSiteProfile(id: String): Answer {
        val player = statsSitePlayers().find { it.get("id").asString == id } ?: return Answer(404, "{}")
        val overviews = JsonArray()
        for ((season, modes) in player.getAsJsonObject("seasons").entrySet()) {
            val stats = JsonObject()
            val totals = sortedMapOf<String, Double>()
            for (mode in listOf("solo", "duo", "squad")) {
                val modeData = modes.asJsonObject.getAsJsonObject(mode)
                if (modeData == null) {
                    stats.add(mode, JsonNull.INSTANCE)
                    continue
                }
                val values = modeData.getAsJsonObject("values").entrySet().associate { it.key to it.value.asDouble }
                values.forEach { (key, value) -> totals[key] = (totals[key] ?: 0.0) + value }
                val modeStats = withDerivedStats(values)
                val percentiles = modeData.getAsJsonObject("percentiles")
                modeStats.keys.toList().forEach { key ->
                    modeStats[key + "Percentile"] = percentiles.get(key)?.asDouble
                }
                stats.add(mode, JsonObject().apply {
                    addProperty("platform", player.get("platform").asString)
                    add("rank", modeData.get("rank"))
                    add("stats", gson.toJsonTree(modeStats))
                })
            }
            val summary = gson.toJsonTree(withDerivedStats(totals)).asJsonObject
            overviews.add(JsonObject().apply {
                if (season == "lifetime") {
                    add("seasonSummary", JsonNull.INSTANCE)
                    add("lifetimeSummary", summary)
                } else {
                    summary.addProperty("_season", season)
                    add("seasonSummary", summary)
                }
                add("stats", stats)
            })
        }
        return json(JsonObject().apply {
            add("player", JsonObject().apply { add("currentDisplayName", player.get("displayName")) })
            add("overviews", overviews)
        })
    }

    private fun withDerivedStats(values: Map<String, Double>): LinkedHashMap<String, Double?> {
        val matches = values["matchesPlayed"] ?: 0.0
        val wins = values["wins"] ?: 0.0
        val kills = values["kills"] ?: 0.0
        return LinkedHashMap<String, Double?>(values).apply {
            put("kdRatio", if (matches > wins) kills / (matches - wins) else kills)
            put("winRate", if (matches > 0) wins / matches else 0.0)
            put("killsPerMatch", if (matches > 0) kills / matches else 0.0)
            put("scorePerMatch", if (matches > 0) (values["score"] ?: 0.0) / matches else 0.0)
        }
    }

    private fun statsServerPlayers() = players().getAsJsonArray("statsServer").map { it.asJsonObject }

    private fun statsServerPlayer(name: String) =
            statsServerPlayers().find { it.get("displayName").asString.equals(name, true) }

    private fun statsServerAccount(name: String, update: Boolean): Answer {
        val player = statsServerPlayer(name) ?: return Answer(404, "{}")
        if (update) return json(JsonObject().apply { addProperty("updated", player.get("displayName").asString) })
        return json(JsonObject().apply {
            add("details", JsonObject().apply { add("displayName", player.get("displayName")) })
            add("stats", player.get("stats"))
        })
    }

    /**
     * The players with stats for the platform and game mode, highest value of the sorting type first.
     */
    private fun leaderboard(platform: String, gameMode: String, sortingType: String): Answer {
        val mode = mapOf("Solo" to 2, "Duo" to 10, "Squad" to 9)[gameMode] ?: return Answer(400, "{}")
        val key = mapOf("Wins" to "placeA", "Kills" to "kills", "Games" to "games",
                "Top 10/5/3" to "placeB", "Top 25/12/6" to "placeC")[sortingType] ?: return Answer(400, "{}")
        val rows = statsServerPlayers().mapNotNull { player ->
            val stats = player.getAsJsonArray("stats").map { it.asJsonObject }.find {
                it.get("p").asInt == mode && it.get("platform").asString.equals(platform, true)
            } ?: return@mapNotNull null
            JsonObject().apply {
                add("id", player.get("id"))
                for (stat in listOf("games", "kills", "placeA", "placeB", "placeC")) add(stat, stats.get(stat))
                add("minutes", player.get("minutes"))
                add("modified", player.get("modified"))
                add("player", JsonObject().apply {
                    add("id", player.get("id"))
                    add("displayName", player.get("displayName"))
                    addProperty("avatar", 0)
                    addProperty("checked", "")
                })
            }
        }.sortedByDescending { it.get(key).asInt }
        return json(JsonArray().apply { rows.forEach { add(it) } })
    }

    companion object {
        /**
         * Starts a server on the port (0 for a free one), answering from the data folder.
         */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, dataDir: File = File("stubs/server/data")): StubServer =
                StubServer(port, dataDir).also { it.server.start() }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start((args.firstOrNull() ?: System.getProperty("stubserver.port") ?: "8080").toInt())
            println("Stub server at ${server.url}; run the app with -D${"royalestats.server"}=${server.url}")
        }
    }
}

package com.evberel.royalestats.fortniteapi

import com.evberel.royalestats.Endpoint
import com.evberel.royalestats.models.AccountLookup
import com.evberel.royalestats.utilities.HttpManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Headers
import okhttp3.Response
import java.io.IOException
import java.net.URLEncoder

/**
 * Signs in to the game's account service and reads accounts and their stats. The credentials come
 * from Java system properties: fortniteapi.email, fortniteapi.password and the two client tokens
 * fortniteapi.launcherClient and fortniteapi.gameClient. Without them login() returns false.
 * Every call throws IOException when the connection fails.
 */
class FortniteAPI {

    private var gameToken: String? = null

    /**
     * Signs in with the launcher client, exchanges that token for a code and the code for the
     * game's token.
     */
    @Throws(IOException::class)
    fun login(): Boolean {
        val email = System.getProperty("fortniteapi.email") ?: return false
        val password = System.getProperty("fortniteapi.password") ?: return false
        val launcherClient = System.getProperty("fortniteapi.launcherClient") ?: return false
        val gameClient = System.getProperty("fortniteapi.gameClient") ?: return false

        val launcherToken = requestToken(launcherClient,
                mapOf("grant_type" to "password", "username" to email, "password" to password)) ?: return false
        val exchangeCode = read(HttpManager.get(Endpoint.OAUTH_EXCHANGE.url, headers = bearer(launcherToken),
                synchronous = true)!!)?.get("code")?.asString ?: return false
        gameToken = requestToken(gameClient,
                mapOf("grant_type" to "exchange_code", "exchange_code" to exchangeCode, "token_type" to "eg1"))
        return gameToken != null
    }

    /**
     * Null when nobody has the name.
     */
    @Throws(IOException::class)
    fun getAccountLookup(name: String): AccountLookup? {
        val url = Endpoint.LOOKUP_ACCOUNT.url + URLEncoder.encode(name, "UTF-8")
        val json = read(HttpManager.get(url, headers = bearer(gameToken!!), synchronous = true)!!) ?: return null
        return AccountLookup(json.get("id").asString, json.get("displayName").asString)
    }

    @Throws(IOException::class)
    fun getStatsJSON(id: String): JsonArray {
        val url = Endpoint.STATS_ACCOUNT_START.url + id + Endpoint.STATS_ACCOUNT_END.url
        HttpManager.get(url, headers = bearer(gameToken!!), synchronous = true)!!.use {
            if (!it.isSuccessful) throw IOException("Stats request failed with ${it.code()}")
            return JsonParser().parse(it.body()!!.string()).asJsonArray
        }
    }

    private fun requestToken(client: String, form: Map<String, String>): String? =
            read(HttpManager.post(Endpoint.OAUTH_TOKEN.url, form, Headers.of("Authorization", "basic $client")))
                    ?.get("access_token")?.asString

    private fun bearer(token: String) = Headers.of("Authorization", "bearer $token")

    /**
     * The body as a JSON object, or null when the request was refused.
     */
    private fun read(response: Response): JsonObject? = response.use {
        if (it.isSuccessful) JsonParser().parse(it.body()!!.string()).asJsonObject else null
    }
}

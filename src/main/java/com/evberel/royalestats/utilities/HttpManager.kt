package com.evberel.royalestats.utilities

import com.evberel.royalestats.models.AccountMiniature
import com.google.gson.Gson
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.GzipSource
import okio.Okio
import java.io.IOException

/**
 * Every HTTP request of the app goes through here, on OkHttp.
 */
object HttpManager {

    /**
     * Java system property naming a server, such as "http://127.0.0.1:8080", that takes every
     * request instead of its own host; the original host becomes the first path segment. Unset,
     * requests go where the code says.
     */
    const val SERVER_PROPERTY = "royalestats.server"

    /**
     * The app's own stats server.
     */
    private const val STATS_SERVER = "https://stats-server.example/api"

    private val client = OkHttpClient()

    /**
     * Asks for a gzipped answer itself and unpacks it, instead of leaving that to OkHttp.
     */
    private val gzipClient = client.newBuilder().addInterceptor { chain ->
        val response = chain.proceed(chain.request().newBuilder().header("Accept-Encoding", "gzip").build())
        val body = response.body()
        if (body == null || !"gzip".equals(response.header("Content-Encoding"), true)) response
        else response.newBuilder()
                .removeHeader("Content-Encoding")
                .removeHeader("Content-Length")
                .body(ResponseBody.create(body.contentType(), -1, Okio.buffer(GzipSource(body.source()))))
                .build()
    }.build()

    /**
     * Queues the request and answers on the callback, or, when synchronous (or with no callback),
     * runs it at once and returns the Response.
     */
    fun get(url: String, callback: Callback? = null, headers: Headers? = null,
            gzipped: Boolean = false, synchronous: Boolean = false): Response? {
        val request = Request.Builder().url(route(url))
        if (headers != null) request.headers(headers)
        val call = (if (gzipped) gzipClient else client).newCall(request.build())
        if (synchronous || callback == null) return call.execute()
        call.enqueue(callback)
        return null
    }

    /**
     * Posts the form at once and returns the Response.
     */
    fun post(url: String, form: Map<String, String>, headers: Headers? = null): Response {
        val body = FormBody.Builder().apply { form.forEach { (key, value) -> add(key, value) } }.build()
        val request = Request.Builder().url(route(url)).post(body)
        if (headers != null) request.headers(headers)
        return client.newCall(request.build()).execute()
    }

    private fun route(url: String): HttpUrl {
        val target = HttpUrl.get(url)
        val server = System.getProperty(SERVER_PROPERTY) ?: return target
        return HttpUrl.get(server).newBuilder()
                .addPathSegment(target.host())
                .addEncodedPathSegments(target.encodedPath().substring(1))
                .encodedQuery(target.encodedQuery())
                .build()
    }

    /**
     * The name must already be URL-encoded. 200 when the server knows the account, 404 when not.
     */
    fun lookupAccount(name: String?): Response? = get("$STATS_SERVER/accounts/lookup/$name", synchronous = true)

    /**
     * Asks the server to refresh the account's stats.
     */
    fun updateAccount(name: String?) {
        post("$STATS_SERVER/accounts/$name/update", emptyMap()).close()
    }

    /**
     * The account's stats, as OldAccount.createFromJSON reads them.
     */
    fun getAccountResponse(name: String?): Response? = get("$STATS_SERVER/accounts/$name", synchronous = true)

    @Throws(IOException::class)
    fun getLeaderboardJSON(platform: String, gameMode: String, sortingType: String): String {
        val url = HttpUrl.get("$STATS_SERVER/leaderboard").newBuilder()
                .addQueryParameter("platform", platform)
                .addQueryParameter("gameMode", gameMode)
                .addQueryParameter("sortingType", sortingType)
                .build()
        get(url.toString(), synchronous = true)!!.use {
            if (!it.isSuccessful) throw IOException("Leaderboard request failed with ${it.code()}")
            return it.body()!!.string()
        }
    }

    fun jsonToAccountMiniatures(json: String): Array<AccountMiniature> =
            Gson().fromJson(json, Array<AccountMiniature>::class.java)
}

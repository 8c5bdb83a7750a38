/*
 * Resolves a search input to an account id with one HTTP request, fetches that account's profile
 * JSON with a second, and builds an FMAccount from it on a background thread, publishing a
 * progress message before each stage. A failed id lookup or a missing player gives NOT_FOUND,
 * while a failed profile fetch or an IOException gives TEMP_ISSUES. On the main thread,
 * onPostExecute logs the search, then either opens FMAccountActivity with the account serialized
 * as JSON or, for NOT_FOUND and TEMP_ISSUES, starts a SelectAccountTask with the same input.
 */
package com.evberel.royalestats.tasks

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.evberel.royalestats.OnFailListener
import com.evberel.royalestats.activities.FMAccountActivity
import com.evberel.royalestats.models.FMAccount
import com.evberel.royalestats.utilities.AdManager
import com.evberel.royalestats.utilities.EventManager
import com.evberel.royalestats.utilities.HttpManager
import com.evberel.royalestats.utilities.SharedPrefsManager

import java.io.IOException
import java.net.URLEncoder

class FMSelectAccountTask(context: Context, private val instructionsDialog: AlertDialog?, private val input: String,
                          private val saveInput: Boolean = true, private val onFailListener: OnFailListener?,
                          showAds: Boolean = true) :
        Task<FMAccount>(context, "Searching...") {

    init {
        // The ad permission is applied as soon as the task is constructed, before it runs.
        AdManager.setPermissionToShow(showAds)
    }

    override fun doInBackground(vararg params: String?): Response<FMAccount> {
        try {
            publishProgress("Searching...")
            val accountId = getAccountId(input) ?: return Response(Response.Status.NOT_FOUND)

            publishProgress("Fetching...")
            val accountStatsJson = getAccountStatsJson(accountId) ?: return Response(Response.Status.TEMP_ISSUES)

            publishProgress("Processing...")
            val account = FMAccount.Factory.createFromJson(accountStatsJson)
            return Response(Response.Status.SUCCESS, account)
        } catch (e: IOException) {
            // Network failures in either request become TEMP_ISSUES rather than CONNECTION_ERROR,
            // so they also lead to the second search task instead of the connection error message.
            return Response(Response.Status.TEMP_ISSUES)
        }

    }

    private fun getAccountId(input: String): String? {
        // The input is percent-encoded into the path, so "John Doe" becomes John%20Doe; the
        // response is closed here only on failure, since reading the body below consumes it.
        val response = HttpManager.get("https://fortnitemaster.com/p/stats/player-search/${encode(input)}", null, null, true, true)!!
        if (!response.isSuccessful) {
            response.close()
            return null
        }

        val jsonObject = JsonParser().parse(response.body()!!.string()).asJsonObject
        // A body without a "player" object means no match. A player is assumed to have an "id".
        val player = jsonObject.get("player") as? JsonObject ?: return null

        // asString also converts a numeric id to its string form, so either JSON type works for
        // the profile URL.
        return player.getAsJsonPrimitive("id").asString
    }

    private fun getAccountStatsJson(userId: String): JsonObject? {
        // The id goes into the query string unencoded, as returned by the lookup.
        val response = HttpManager.get("https://fortnitemaster.com/p/new_api/prod/resource/get/profile?id=$userId", null, null, true, true)!!
        if (!response.isSuccessful) {
            response.close()
            return null
        }

        return JsonParser().parse(response.body()!!.string()).asJsonObject
    }

    override fun onPostExecute(response: Response<out FMAccount>) {
        val bundle = Bundle()
        bundle.putString("input", input)
        bundle.putString("response_status", response.status.name)
        // saveInput picks the event name: true logs fmsearchfragment_search, false logs
        // leaderboardsfragment_search.
        EventManager.logEvent("${if(saveInput) "fmsearchfragment" else "leaderboardsfragment"}_search", null, bundle)
        val account = response.value

        when (response.status) {

            Response.Status.SUCCESS -> {
                val intent = Intent(weakContext.get(), FMAccountActivity::class.java)
                intent.putExtra("account", Gson().toJson(account))
                super.onPostExecute(response)
                weakContext.get()!!.startActivity(intent)

                // Only searches with saveInput enabled add the account name to the recent names.
                if (saveInput) SharedPrefsManager.addRecentName(account!!.name, weakContext.get()!!)
            }

            else -> {
                try {
                    when (response.status) {

                        // Fall back to the regular account search
                        Response.Status.NOT_FOUND, Response.Status.TEMP_ISSUES -> {
                            super.onPostExecute(response)
                            // The new task receives the same dialog, input, saveInput flag and
                            // listener; showAds is not passed on.
                            SelectAccountTask(weakContext.get()!!, instructionsDialog, input, saveInput, onFailListener).execute()
                        }

                        Response.Status.CONNECTION_ERROR -> {

                            super.onPostExecute(response)
                            showError("No internet connection.")
                            onFailListener?.onFail()
                        }

                        else -> throw IllegalArgumentException("Response status not recognized.")
                    }
                } catch (e: IllegalStateException) {

                }
            }
        }
    }

    private fun encode(s: String): String {
        // URLEncoder uses form encoding, which turns a space into '+'; swapping it for %20 suits a
        // URL path, and a literal '+' in the input is already encoded as %2B, so it is not
        // affected.
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20")
    }
}

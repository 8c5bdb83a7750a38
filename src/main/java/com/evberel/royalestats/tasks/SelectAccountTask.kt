/*
 * Looks up a player account in the background and, on success, opens AccountActivity with it.
 * doInBackground calls FortniteAPI only for inputs in a fixed name list: it logs in, resolves the
 * input to an id, fetches stats JSON and builds an Account from sections of those stats,
 * publishing a progress message before each step. onPostExecute logs a search event, then does one
 * of three things: it starts the activity with the account serialized by Gson, shows a connection
 * error, or passes NOT_FOUND and TEMP_ISSUES results to OldSelectAccountTask with the same
 * arguments.
 */
package com.evberel.royalestats.tasks

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.gson.Gson
import com.evberel.royalestats.OnFailListener
import com.evberel.royalestats.activities.AccountActivity
import com.evberel.royalestats.fortniteapi.FortniteAPI
import com.evberel.royalestats.models.Account
import com.evberel.royalestats.utilities.AdManager
import com.evberel.royalestats.utilities.EventManager
import com.evberel.royalestats.utilities.SharedPrefsManager
import java.io.IOException

class SelectAccountTask(context: Context,
                        private val instructionsDialog: AlertDialog?,
                        private val input: String,
                        private val saveInput: Boolean = true,
                        private val onFailListener: OnFailListener?,
                        showAds: Boolean = true) : Task<Account>(context, "Searching...", false) {

    companion object {
        /**
         * The input is compared to these names ignoring case; any other input returns NOT_FOUND
         * without a network call, which onPostExecute sends to OldSelectAccountTask.
         */
        private val SPECIAL_NAMES = listOf("Ninja", "TSM_Myth", "Daequan", "CDNThe3rd", "Dark",
                "HighDistortion", "SypherPK", "KingRichard15", "Hamlinz")
    }

    init {
        // This runs at construction, so AdManager receives the flag before the task executes.
        AdManager.setPermissionToShow(showAds)
    }

    override fun doInBackground(vararg params: String?): Response<Account> {
        if (SPECIAL_NAMES.none { input.equals(it, true) }) {
            return Response(Response.Status.NOT_FOUND)
        }
        try {
            val api = FortniteAPI()
            publishProgress("Preparing...")
            // A failed login is reported as TEMP_ISSUES rather than CONNECTION_ERROR, so it also
            // falls through to OldSelectAccountTask.
            if (!api.login()) return Response(Response.Status.TEMP_ISSUES)
            publishProgress("Searching...")
            val lookup = api.getAccountLookup(input) ?: return Response(Response.Status.NOT_FOUND)
            publishProgress("Fetching...")
            val statsJSON = api.getStatsJSON(lookup.id)
            publishProgress("Processing...")
            // Stats the factory returns null for are dropped, so the account is built only from
            // entries that could be parsed.
            val stats = statsJSON.mapNotNull { stat -> Account.Section.Stat.Factory.createFromJSON(stat.asJsonObject) }
            val sections = Account.Section.Factory.createListFromStats(stats)
            val account = Account.Factory.create(lookup.displayName, sections)
            return Response(Response.Status.SUCCESS, account)
        } catch (e: IOException) {
            return Response(Response.Status.CONNECTION_ERROR)
        }
    }

    override fun onPostExecute(response: Response<out Account>) {
        val bundle = Bundle().apply {
            putString("input", input)
            putString("response_status", response.status.name)
        }
        // The event name follows saveInput: true logs "newsearchfragment_search", false logs
        // "leaderboardsfragment_search".
        EventManager.logEvent((if (saveInput) "newsearchfragment" else "leaderboardsfragment") + "_search",
                null, bundle)
        val account = response.value
        when (response.status) {
            Response.Status.SUCCESS -> {
                val intent = Intent(weakContext.get(), AccountActivity::class.java).apply {
                    putExtra("account", Gson().toJson(account)) // giving account to activity
                }
                // The base class hides the load toast before the activity starts; the fallback
                // branch below does not call it.
                super.onPostExecute(response)
                weakContext.get()!!.startActivity(intent)
                // The name saved is the display name from the lookup, not the raw input.
                if (saveInput) SharedPrefsManager.addRecentName(account!!.name, weakContext.get()!!)
            }
            else -> try {
                when (response.status) {
                    Response.Status.CONNECTION_ERROR -> {
                        super.onPostExecute(response)
                        showError("No internet connection.")
                        onFailListener?.onFail()
                    }
                    Response.Status.TEMP_ISSUES, Response.Status.NOT_FOUND -> {
                        // Input, dialog, saveInput and listener are passed on unchanged; showAds
                        // is not.
                        OldSelectAccountTask(weakContext.get()!!, instructionsDialog, input, saveInput, onFailListener).execute()
                    }
                    else -> throw IllegalArgumentException("Response status not recognized.")
                }
            } catch (e : IllegalStateException) {
                // ignore
            }
        }
    }
}

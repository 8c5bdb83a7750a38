/*
 * Looks up an account by name through HttpManager, asks the server to update it, fetches its JSON
 * and builds an OldAccount on a background thread. The lookup's HTTP status sets the outcome: 200
 * continues, 404 gives NOT_FOUND, and any other code gives TEMP_ISSUES. An IOException gives
 * CONNECTION_ERROR and every other exception gives TEMP_ISSUES. The displayName from the lookup,
 * not the typed name, drives the update and fetch. onPostExecute logs the search and opens
 * OldAccountActivity on success; otherwise it calls the fail listener and shows the instructions
 * dialog or an error.
 */
package com.evberel.royalestats.tasks

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.evberel.royalestats.OnFailListener
import com.evberel.royalestats.activities.OldAccountActivity
import com.evberel.royalestats.models.OldAccount
import com.evberel.royalestats.utilities.AdManager
import com.evberel.royalestats.utilities.EventManager
import com.evberel.royalestats.utilities.HttpManager
import com.evberel.royalestats.utilities.SharedPrefsManager

import java.io.IOException
import java.net.URLEncoder

import org.json.JSONObject

class OldSelectAccountTask(context: Context, private val instructionsDialog: AlertDialog?,
                           private val name: String, private val saveInput: Boolean = true,
                           private val onFailListener: OnFailListener?, showAds: Boolean = true) :
        Task<OldAccount>(context, "Searching...") {

    init {
        AdManager.setPermissionToShow(showAds)
    }

    override fun doInBackground(vararg params: String?): Response<OldAccount> {
        val encodedName = URLEncoder.encode(name, "UTF-8").replace("+", "%20")

        try {
            val accountResponse = getAccountResponse(encodedName)
            // Non-200 responses are closed before the status branch because they return without
            // reading the body; a 200 response is closed when its body is read with string().
            if (accountResponse.code() != 200) accountResponse.close()
            when (accountResponse.code()) {
                200 -> {}
                404 -> return Response(Response.Status.NOT_FOUND)
                else -> return Response(Response.Status.TEMP_ISSUES)
            }

            val jsonObject = JsonParser()
                    .parse(accountResponse.body()!!.string()).asJsonObject
            val displayName = jsonObject.get("displayName")
            // The name is re-encoded with spaces as %20, the same way as the input, so the
            // server's spelling of the name is used for both later requests.
            val encodedAccountName = URLEncoder.encode(displayName.asString, "UTF-8").replace("+", "%20")

            publishProgress("Updating...")
            // The update's result is ignored; it runs before the fetch so that the fetch comes
            // after it.
            updateAccount(encodedAccountName)

            publishProgress("Fetching...")
            val accountJSON = getAccountJSON(encodedAccountName)

            publishProgress("Processing...")
            val account = OldAccount.Factory.createFromJSON(accountJSON)
            return Response(Response.Status.SUCCESS, account)
        } catch (e: IOException) {
            return Response(Response.Status.CONNECTION_ERROR)
        } catch (e: Exception) {
            // This also catches malformed JSON, a missing displayName and a null response, all
            // reported as TEMP_ISSUES.
            return Response(Response.Status.TEMP_ISSUES)
        }

    }

    override fun onPostExecute(response: Response<out OldAccount>) {
        val bundle = Bundle()
        bundle.putString("input", name)
        bundle.putString("response_status", response.status.name)
        // saveInput picks the event name: true logs searchfragment_search, false logs
        // leaderboardsfragment_search.
        EventManager.logEvent("${if(saveInput) "searchfragment" else "leaderboardsfragment"}_search", null, bundle)
        val account = response.value

        when (response.status) {

            Response.Status.SUCCESS -> {
                val intent = Intent(weakContext.get(), OldAccountActivity::class.java)
                intent.putExtra("account", Gson().toJson(account))
                super.onPostExecute(response)
                weakContext.get()!!.startActivity(intent)

                if (saveInput) SharedPrefsManager.addRecentName(account!!.name, weakContext.get()!!)
            }

            else -> {
                try {
                    // The fail listener is called for every non-success status, before the
                    // specific handling.
                    onFailListener?.onFail()

                    when (response.status) {

                        Response.Status.NOT_FOUND -> {
                            super.onPostExecute(response)
                            // Only the NOT_FOUND branch runs the base handling, then shows the
                            // instructions dialog if one was given.
                            instructionsDialog?.show()
                        }

                        Response.Status.TEMP_ISSUES ->
                            showError("The Fortnite servers are experiencing temporary issues. We apologize for the inconvenience. Come back later!")

                        Response.Status.CONNECTION_ERROR ->
                            showError("No internet connection.")

                        else -> throw IllegalArgumentException("Response status not recognized.")
                    }
                } catch (e: IllegalStateException) {

                }
            }
        }
    }

    private fun getAccountResponse(input: String?): okhttp3.Response {
        // A null result throws a NullPointerException, which doInBackground turns into
        // TEMP_ISSUES.
        return HttpManager.lookupAccount(input)!!
    }

    private fun updateAccount(input: String?) {
        HttpManager.updateAccount(input)
    }

    private fun getAccountJSON(input: String?): JSONObject {
        val response = HttpManager.getAccountResponse(input)
        // The body is parsed whatever the status code; a body that is not a JSON object throws
        // JSONException, reported as TEMP_ISSUES.
        val responseString = response!!.body()!!.string()

        return JSONObject(responseString)
    }
}

/*
 * Loads a leaderboard for one platform, game mode and sorting type, then shows it in a
 * RecyclerView. doInBackground fetches JSON through HttpManager and converts it to an
 * AccountMiniature array, reporting IOException as CONNECTION_ERROR. onPostExecute first hides the
 * base toast, then swaps in a new AccountMiniatureAdapter or shows an error toast. The view and
 * the fragment are held through soft and weak references, so the running task does not keep them
 * strongly reachable.
 */
package com.evberel.royalestats.tasks

import android.content.Context
import android.support.v7.widget.RecyclerView
import com.evberel.royalestats.adapters.AccountMiniatureAdapter
import com.evberel.royalestats.fragments.main.LeaderboardsFragment
import com.evberel.royalestats.models.AccountMiniature
import com.evberel.royalestats.utilities.HttpManager
import java.io.IOException
import java.lang.ref.SoftReference
import java.lang.ref.WeakReference

class SelectLeaderboardTask(context: Context,
                            recyclerView: RecyclerView,
                            fragment : LeaderboardsFragment,
                            private val platform: String,
                            private val gameMode: String,
                            private val sortingType: String,
                            showToast: Boolean) : Task<Array<AccountMiniature>>(context, "Loading...", showToast) {

    /**
     * onPostExecute dereferences this with !!, so the view must still be reachable when the result
     * arrives.
     */
    private val recyclerView = SoftReference(recyclerView)

    private val fragmentWeakReference = WeakReference(fragment)

    override fun doInBackground(vararg args: String?): Response<Array<AccountMiniature>> {
        return try {
            val json = HttpManager.getLeaderboardJSON(platform, gameMode, sortingType)
            val miniatures = HttpManager.jsonToAccountMiniatures(json)
            Response(Response.Status.SUCCESS, miniatures)
        } catch (e: IOException) {
            Response(Response.Status.CONNECTION_ERROR)
        }
    }

    override fun onPostExecute(response: Response<out Array<AccountMiniature>>) {
        super.onPostExecute(response)
        when (response.status) {
            Response.Status.SUCCESS -> {
                // Passing false to swapAdapter means existing item views are not force-recycled
                // when the adapter changes.
                recyclerView.get()!!.swapAdapter(
                        AccountMiniatureAdapter(response.value!!, gameMode, sortingType, fragmentWeakReference.get()!!),
                        false)
            }
            // doInBackground never returns TEMP_ISSUES or NOT_FOUND, so only this status leads to
            // an error message.
            Response.Status.CONNECTION_ERROR -> {
                showError("No internet connection.")
            }
            else -> {}
        }
    }
}

/*
 * Shows a leaderboard in a two-column staggered grid and lets the user change its platform, game
 * mode and sorting type through a config dialog. onCreateView builds the three dialogs before it
 * inflates the layout, and building the config dialog is what assigns the three spinners, so every
 * later read of the spinners relies on that call having run. onViewCreated sets up the grid and
 * starts SelectLeaderboardTask with the current spinner values, and the Apply button re-titles the
 * activity and starts the task again. promptUser offers to open an account through
 * FMSelectAccountTask, which is handed the instructions dialog and this fragment as its fail
 * listener.
 */
package com.evberel.royalestats.fragments.main

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner

import com.evberel.royalestats.FABListener
import com.evberel.royalestats.OnFailListener
import com.evberel.royalestats.R
import com.evberel.royalestats.activities.InstructionsActivity
import com.evberel.royalestats.tasks.FMSelectAccountTask
import com.evberel.royalestats.tasks.SelectLeaderboardTask
import com.evberel.royalestats.utilities.AdManager
import com.evberel.royalestats.utilities.EventManager

class LeaderboardsFragment : Fragment(),
    FABListener, OnFailListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var configDialog: AlertDialog

    /**
     * Assigned only inside createConfigDialog, so as lateinit properties any read before that call
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var platformSpinner: Spinner
    private lateinit var gameModeSpinner: Spinner
    private lateinit var sortingTypeSpinner: Spinner

    private lateinit var promptUserDialog: AlertDialog
    private lateinit var instructionsDialog: AlertDialog


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        configDialog = createConfigDialog(inflater)
        promptUserDialog = createPromptUserDialog()
        instructionsDialog = createInstructionsDialog()
        val v = inflater.inflate(R.layout.fragment_leaderboards, container, false)

        recyclerView = v.findViewById(R.id.recyclerView)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Two spans laid out vertically, giving the two-column grid.
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        view.findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)


        view.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { onFABClick()                }

        // Safe to call here because view is set and the spinners were assigned in onCreateView.
        startNewTask()
    }

    private fun updateTitle(platform: String, gamemode : String, sortingtype:String){
        // Turns the sorting type into the label shown in the title. For example, "Top 25/12/6"
        // with "Duo" gives "Top 12", so the title becomes "Leaderboard <platform> Duo Top 12". Any
        // other string throws IllegalArgumentException, so the spinner entries must match these
        // texts exactly.
        val mode = when (sortingtype) {
            "Wins", "Games", "Kills" -> sortingtype
            "Top 10/5/3" -> when (gamemode) {
                "Solo" -> "Top 10"
                "Duo" -> "Top 5"
                "Squad" -> "Top 3"
                else -> throw IllegalArgumentException("Gamemode not recognized")
            }
            "Top 25/12/6" -> when (gamemode) {
                "Solo" -> "Top 25"
                "Duo" -> "Top 12"
                "Squad" -> "Top 6"
                else -> throw IllegalArgumentException("Gamemode not recognized")
            }
            else -> throw IllegalArgumentException("Sortingtype not recognized")
        }

        activity!!.title = "Leaderboard $platform $gamemode $mode"
    }

    /**
     * Reads the spinners, which onCreateView sets, so a hint that comes before the view exists is
     * skipped.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && view != null) {
            EventManager.logEvent("leaderboardsfragment_visit", context!!)
            // This title uses the raw sorting type text, such as "Top 10/5/3", instead of the
            // per-mode label that updateTitle resolves.
            activity!!.title = "Leaderboard ${platformSpinner.selectedItem} ${gameModeSpinner.selectedItem} ${sortingTypeSpinner.selectedItem}"
            AdManager.setPermissionToShow(true)
            // Admob is initialized and loaded on the first visible hint; later hints only load an
            // ad if none is loaded yet.
            if (!AdManager.isAdmobInit()) {
                AdManager.initAdmob(activity!!)
                AdManager.loadAdmobAd()
            } else if (!AdManager.isAdmobLoaded()) {
                AdManager.loadAdmobAd()
            }
        }
    }


    override fun onFail() {
        // Context is null once the fragment is detached, and in that case the event is not logged.
        context?.let {
            EventManager.logEvent("leaderboardsfragment_fail", it)
        }
    }

    private fun startNewTask() {
        // showToast is true only when the fragment is added, visible and hinted visible to the
        // user.
        SelectLeaderboardTask(
            context = context!!, recyclerView = view!!.findViewById(R.id.recyclerView),
            fragment = this,
            platform = platformSpinner.selectedItem.toString(),
            gameMode = gameModeSpinner.selectedItem.toString(),
            sortingType = sortingTypeSpinner.selectedItem.toString(),
            showToast = isAdded && isVisible && userVisibleHint
        ).execute()
    }

    fun promptUser(accountName: String) {
        // The same dialog is reused, so each call replaces the message and the button listeners
        // from the previous account before it is shown.
        promptUserDialog.run {
            setMessage("Do you want to view $accountName's profile?")
            setButton(DialogInterface.BUTTON_POSITIVE, "Ok") { _, _ ->
                FMSelectAccountTask(
                    context = activity!!, input = accountName,
                    showAds = false,
                    instructionsDialog = instructionsDialog, onFailListener = this@LeaderboardsFragment
                ).execute()

            }
            setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel") { _, _ ->
            }
            this.show()
        }
    }

    override fun onFABClick() {
        // This rebuilds the dialog, and reassigns the spinners, only if the FAB is clicked before
        // onCreateView has run.
        if (!this::configDialog.isInitialized) {
            val inflater = LayoutInflater.from(context)
            configDialog = createConfigDialog(inflater)
        }
        configDialog.show()
    }

    private fun createInstructionsDialog(): AlertDialog {
        val builder = AlertDialog.Builder(context)
        val sourceview = LayoutInflater.from(context).inflate(R.layout.dialog_instructionspopup, null, false)
        builder.setView(sourceview)
            .setTitle("Account not found")
            .setPositiveButton("Get Epic account name") { _, _ ->
                val intent = Intent(context, InstructionsActivity::class.java)
                startActivity(intent)
            }.setNegativeButton("Cancel") { _, _ ->
            }
        return builder.create()
    }


    private fun createConfigDialog(inflater: LayoutInflater): AlertDialog {
        val builder = AlertDialog.Builder(context)
        val sourceview = inflater.inflate(R.layout.dialog_leaderboardconfig, null, false)
        // The cast throws ClassCastException if the layout root is not a ConstraintLayout. Because
        // the spinners are found by child index, reordering the layout's children breaks the
        // Spinner casts below.
        val sourceviewLayout: ConstraintLayout = sourceview as ConstraintLayout


        // The spinners sit at the odd child positions of the config layout
        platformSpinner = sourceviewLayout.getChildAt(1) as Spinner
        gameModeSpinner = sourceviewLayout.getChildAt(3) as Spinner
        sortingTypeSpinner = sourceviewLayout.getChildAt(5) as Spinner



        builder.setView(sourceviewLayout)
            .setTitle("Configure Leaderboard")
            .setPositiveButton("Apply") { _, _ ->
                updateTitle(platformSpinner.selectedItem.toString(), gameModeSpinner.selectedItem.toString() , sortingTypeSpinner.selectedItem.toString())
                // Because updateTitle runs first, an unrecognized value throws before the task
                // starts.
                startNewTask()
            }.setNegativeButton("Cancel") { _, _ ->
            }
        return builder.create()
    }

    private fun createPromptUserDialog(): AlertDialog {
        val builder = AlertDialog.Builder(context)
        // Only the Cancel button is set here; the message and the Ok button are added for each
        // account in promptUser.
        builder.setNegativeButton("Cancel") { _, _ ->
        }
        return builder.create()
    }

}

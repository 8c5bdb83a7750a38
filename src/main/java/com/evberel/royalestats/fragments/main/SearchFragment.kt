/*
 * Lets the user look up a player by a typed name, suggesting the names stored as recent in shared
 * preferences. A search disables the button and hands the name, the activity, the instructions
 * dialog and this fragment as the fail listener to FMSelectAccountTask. The button is enabled
 * again on onFail, on onResume and whenever the tab becomes visible. Becoming visible also logs a
 * visit, sets the title and starts ad setup or loading.
 */
package com.evberel.royalestats.fragments.main

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView

import com.evberel.royalestats.OnFailListener
import com.evberel.royalestats.R
import com.evberel.royalestats.activities.InstructionsActivity
import com.evberel.royalestats.tasks.FMSelectAccountTask
import com.evberel.royalestats.utilities.AdManager
import com.evberel.royalestats.utilities.EventManager
import com.evberel.royalestats.utilities.SharedPrefsManager

class SearchFragment : Fragment(), OnFailListener {
    /**
     * Built in onViewCreated, so a search can only start after that; the same dialog is passed to
     * every search task.
     */
    private lateinit var instructionsDialog: AlertDialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search, container, false)!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must exist before the search button can be clicked, since onSearch passes it on.
        instructionsDialog = createInstructionsDialog()

        //Search button
        requireView().findViewById<Button>(R.id.searchButton).setOnClickListener { onSearch() }

        //For auto-complete search box
        updateSearchSuggestions()

        requireView().findViewById<AutoCompleteTextView>(R.id.searchBox)
            .setOnClickListener {
                onInputClick()
            }

        requireView().findViewById<ImageView>(R.id.clearBtn).setOnClickListener { requireView().findViewById<AutoCompleteTextView>(R.id.searchBox).text.clear() }

    }

    /**
     * The button stays disabled until onFail, onResume or the tab becoming visible enables it
     * again. The typed text is passed as is, even if it is empty.
     */
    private fun onSearch() {
        //Disable button to avoid multiple runs
        requireView().findViewById<Button>(R.id.searchButton).isEnabled = false
        //Keyname is the name the user typed
        val keyName = requireView().findViewById<AutoCompleteTextView>(R.id.searchBox).text.toString()
        FMSelectAccountTask(activity!!, instructionsDialog, keyName, true, this).execute()
    }

    /**
     * The positive button opens InstructionsActivity; the negative one has an empty listener, so
     * it only closes the dialog.
     */
    private fun createInstructionsDialog() : AlertDialog {
        val builder = AlertDialog.Builder(context)
        builder.setView(
            LayoutInflater.from(context).inflate(
                R.layout.dialog_instructionspopup, null, false
            )
        )
            // Add title and action buttons
            .setTitle("Account not found")
            .setPositiveButton("Get Epic account name",
                DialogInterface.OnClickListener { _, _ ->
                    val openInstructions = Intent(context, InstructionsActivity::class.java)
                    startActivity(openInstructions)
                })
            .setNegativeButton("Cancel",
                DialogInterface.OnClickListener { _, _ ->
                })
        return builder.create()
    }

    /**
     * Called by the search task when it fails, so the user can search again; the attempt is also
     * logged.
     */
    override fun onFail() {
        if (requireView().findViewById<Button>(R.id.searchButton) != null)
            requireView().findViewById<Button>(R.id.searchButton).isEnabled = true
        EventManager.logEvent("searchfragment_fail", context!!)
    }

    /**
     * The view may not exist yet when this is first called, which is why the button check goes
     * through the nullable view.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            if (context != null) EventManager.logEvent("searchfragment_visit", context!!)
            if (view?.findViewById<Button>(R.id.searchButton) != null)
                requireView().findViewById<Button>(R.id.searchButton).isEnabled = true
            activity?.setTitle("Search Player")
            // Ad permission is granted each time this tab is shown. The first time, Admob is set
            // up and an ad is loaded; after that, an ad is only loaded if none is loaded already.
            AdManager.setPermissionToShow(true)
            //Ads are initialised only once the search fragment is shown
            if(!AdManager.isAdmobInit()) {
                AdManager.initAdmob(activity!!)
                AdManager.loadAdmobAd()
            }
            else if(!AdManager.isAdmobLoaded()){
                AdManager.loadAdmobAd()
            }
        }
    }

    /**
     * Enables the button again when the fragment comes back to the foreground, so a search that
     * did not call onFail does not leave it disabled.
     */
    override fun onResume() {
        super.onResume()
        if (requireView().findViewById<Button>(R.id.searchButton) != null)
            requireView().findViewById<Button>(R.id.searchButton).isEnabled = true
    }

    /**
     * The adapter is rebuilt before the dropdown opens, so names saved since the last tap show up.
     */
    private fun onInputClick() {
        updateSearchSuggestions()
        requireView().findViewById<AutoCompleteTextView>(R.id.searchBox).showDropDown()
    }

    /**
     * Replaces the box's adapter with a new one over the current list of recent names each time it
     * is called.
     */
    private fun updateSearchSuggestions (){
        // Suggestions come only from the recent names stored in shared preferences.
        val foundNames = SharedPrefsManager.getRecentNames(context!!)
        requireView().findViewById<AutoCompleteTextView>(R.id.searchBox)
            .setAdapter(ArrayAdapter(
                context!!, android.R.layout.simple_dropdown_item_1line, foundNames))
    }

}

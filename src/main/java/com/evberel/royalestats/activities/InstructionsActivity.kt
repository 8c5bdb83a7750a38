/*
 * Shows the static instructions for finding an Epic account name. A toolbar's back arrow returns
 * to the previous screen, and each visit is logged as an analytics event.
 */
package com.evberel.royalestats.activities

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import com.evberel.royalestats.R
import com.evberel.royalestats.utilities.EventManager

/**
 * How to find one's Epic account name, which the searches need.
 */
class InstructionsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_instructions)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The toolbar draws the arrow once it is the action bar, and a tap does what the system
        // back button does.
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_black_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        title = "Epic account name"

        EventManager.logEvent("instructionsactivity_visit", this)
    }
}

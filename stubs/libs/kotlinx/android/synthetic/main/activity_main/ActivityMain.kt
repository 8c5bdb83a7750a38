// Stand-in for what the kotlin-android-extensions compiler plugin generated for activity_main (the
// plugin does not load in this build): the views MainActivity uses, found by id.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.design.widget.NavigationView
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.Toolbar
import com.evberel.royalestats.R

val Activity.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)

val Activity.drawerLayout: DrawerLayout
    get() = findViewById(R.id.drawerLayout)

val Activity.navigationView: NavigationView
    get() = findViewById(R.id.navigationView)

val Activity.mainViewPager: ViewPager
    get() = findViewById(R.id.mainViewPager)

/*
 * Shows one player's account by parsing an Account from the JSON extra "account", filling in its
 * name, platform and background, and building one AccountSectionFragment and one tab per section.
 * ViewPager and TabLayout listeners keep each other in step, and page drags also pan a horizontal
 * scroll view. A single Handler delays the rating prompt, the first-run share-item introduction
 * and ad display. Sharing turns the account name into a short Firebase dynamic link and hands it
 * to a plain-text share chooser.
 */
package com.evberel.royalestats.activities

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView

import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.gson.Gson
import com.kobakei.ratethisapp.RateThisApp
import com.evberel.royalestats.R
import com.evberel.royalestats.adapters.PagerAdapter
import com.evberel.royalestats.fragments.account.AccountSectionFragment
import com.evberel.royalestats.models.Account
import com.evberel.royalestats.utilities.AdManager
import com.evberel.royalestats.utilities.EventManager

class AccountActivity : AppCompatActivity() {
    /**
     * Set in onCreate and read by onShareClick for the link and share text; reading it before
     * onCreate throws.
     */
    private lateinit var accountName: String
    /**
     * Shares its index with smallBackgrounds, so both arrays must keep the same length and order.
     */
    private val backgrounds = intArrayOf(R.drawable.bg, R.drawable.bg2)
    private val smallBackgrounds = intArrayOf(R.drawable.bg_small, R.drawable.bg2_small)
    /**
     * Created in onCreate, which runs before onResume posts delayed work to it.
     */
    private lateinit var handler: Handler


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        //update for ratethisdialog
        handler = Handler()
        // Runs 2500 ms after creation; RateThisApp decides whether the dialog is due, and a true
        // result is logged.
        handler.postDelayed(Runnable {
            try {
                if (RateThisApp.showRateDialogIfNeeded(this@AccountActivity)) {
                    //RATE DIALOG TRIGGERED
                    //LOG ANALYTIC
                    EventManager.logEvent("newaccountactivity_askrating", this@AccountActivity)
                }
            }
            catch (e : WindowManager.BadTokenException) {
                // activity window is gone, skip the dialog
            }
        }, 2500)



        val sections = ArrayList<Fragment>()

        // Gson maps the JSON string to Account, whose name, platform and sections drive the rest
        // of this method.
        val account = Gson().fromJson(intent.getStringExtra("account"), Account::class.java)
        findViewById<TextView>(R.id.accountNameView).text = account.name
        findViewById<TextView>(R.id.accountPlatformView).text = account.platform
        accountName = account.name


        if(account.name == "Ninja")
        {
            findViewById<ImageView>(R.id.bg).setImageResource(R.drawable.myboyninja)
        }
        else
        {
            // Name length parity picks the image: length 4 gives 0 and the first image, and length
            // 3 gives 1 and the second.
            val backgroundIndex = account.name.length % 2
            try {
                findViewById<ImageView>(R.id.bg).setImageResource(backgrounds[backgroundIndex])
            }
            catch(m : OutOfMemoryError)
            {
                // When the full-size image runs out of memory, the smaller version of the same
                // image is used.
                findViewById<ImageView>(R.id.bg).setImageResource(smallBackgrounds[backgroundIndex])
            }

        }




        // createSectionFragment also adds a tab for each section, so tab order matches page order.
        account.sections.forEach {
            sections.add(createSectionFragment(it))
        }

        //if too many sections to fit into screen
        if (account.sections.size > 4) {
            // With five or more sections the tabs scroll instead of being squeezed to fit.
            findViewById<TabLayout>(R.id.tabLayout).tabMode = TabLayout.MODE_SCROLLABLE
        }

        initPagers(sections)
        initActionBar()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.account_toolbar,menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId)
        {
            R.id.shareItem ->
            {
                onShareClick()
            }
        }
        return true
    }

    private fun introduceShareFeature() {
        // Tapping the highlighted share item starts the same share flow as the menu item.
        TapTargetView.showFor(this,
                TapTarget.forToolbarMenuItem(findViewById<Toolbar>(R.id.toolbar),R.id.shareItem, "Share this player's statistics with your friends!")
                        .cancelable(true)
                        .tintTarget(false),
                object : TapTargetView.Listener() {
                    override fun onTargetClick(view: TapTargetView) {
                        super.onTargetClick(view)
                       onShareClick()
                    }

                })
    }

    /**
     * initializes action bar
     */
    private fun initActionBar()
    {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        findViewById<Toolbar>(R.id.toolbar).navigationIcon = ContextCompat.getDrawable(this,R.drawable.ic_arrow_back_black_24dp)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener({onBackPressed()})
    }

    private fun onShareClick()
    {
        // Shown while the short link is built; dismissed once the chooser opens or when link
        // creation fails.
        val pDialog = ProgressDialog(this)
        EventManager.logEvent("newaccountactivity_shareclick", this)
       pDialog.show()


        // The long link carries the URL-encoded account name as its user parameter, and the meta
        // tags give shared previews a title, description and image.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse("http://player-stats.example?user=" + Uri.encode(accountName)))
                .setDynamicLinkDomain("share-links.example")
                .setSocialMetaTagParameters(
                        DynamicLink.SocialMetaTagParameters.Builder()
                                .setTitle("" + accountName + "'s stats (Fortnite Battle Royale)")
                                .setDescription("Check " + accountName + "'s Fortnite Battle Royale Stats on RoyaleStats!")
                                .setImageUrl(Uri.parse("https://storage.example/v0/b/app-bucket/o/new-logo-play-store.png?alt=media&token=YOUR_STORAGE_TOKEN"))
                                .build())
                .buildShortDynamicLink()
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        // Short link created
                        val shortLink = task.result.shortLink
                        val shareBody = "Check out $accountName's stats here (Fortnite Battle Royale): " + shortLink
                        val sharingIntent = Intent()
                        sharingIntent.action = Intent.ACTION_SEND
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                        sharingIntent.type = "text/plain"
                        startActivity(Intent.createChooser(sharingIntent, "Share $accountName's stats"))


                        pDialog.dismiss()
                    }
                }
                .addOnFailureListener(this) { pDialog.dismiss() }
    }

    private fun initPagers(sections: ArrayList<Fragment>) {
        findViewById<ViewPager>(R.id.viewPagerView).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            // Pans at half the page rate: with width 1080, position 1 and offset 200 it scrolls to
            // 540 + 100 = 640; a zero offset means the pager is at rest, so nothing scrolls.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                if (positionOffsetPixels != 0) {
                    findViewById<HorizontalScrollView>(R.id.horizontalScrollView).smoothScrollTo(position * Resources.getSystem().displayMetrics.widthPixels / 2 + positionOffsetPixels / 2, 0)
                }
            }

            override fun onPageSelected(position: Int) {

            }

        })

        // Pages within four of the current one stay alive, so with up to five sections no fragment
        // is destroyed while swiping.
        findViewById<ViewPager>(R.id.viewPagerView).offscreenPageLimit = 4
        findViewById<ViewPager>(R.id.viewPagerView).adapter = PagerAdapter(supportFragmentManager, sections)
        // This listener moves the tabs with the pager, and the tab listener below moves the pager,
        // so either control drives the other.
        findViewById<ViewPager>(R.id.viewPagerView).addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(findViewById<TabLayout>(R.id.tabLayout)))
        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                findViewById<ViewPager>(R.id.viewPagerView).currentItem = tab.position
            }

            override fun onTabReselected(tab: TabLayout.Tab) {}

            override fun onTabUnselected(tab: TabLayout.Tab) {}

        })
    }

    override fun onResume() {
        super.onResume()

        // Initializes AdManager and starts a load when needed, then, only if permissionToShow is
        // set, shows a loaded ad after 1100 ms or asks for a load followed by a show.
        fun show() {
            if (!AdManager.isAdmobInit()) {
                AdManager.initAdmob(this@AccountActivity)
                AdManager.loadAdmobAd()
            }

            if (AdManager.isAdmobLoaded()) {
                if (AdManager.permissionToShow) {
                    handler.postDelayed({
                        AdManager.showAd()
                    }, 1100)
                }
            }
            else {
                if (AdManager.permissionToShow) {
                    AdManager.loadAdThenShow()
                }
            }

        }

        // When the flag is missing, it is stored as false and the share intro shows 250 ms later
        // with no ad; later resumes take the ad path.
        val preference = getSharedPreferences("shareFeature",Activity.MODE_PRIVATE)
        val firstTime = preference.getBoolean("firstrun",true)
        if (firstTime ) {
            preference.edit().putBoolean("firstrun",false).apply()
            handler.postDelayed({
                introduceShareFeature()
            },250)
        }
        else {
            show()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }


    /**
     * Passes the section as JSON under "section" and adds a matching tab as a side effect, so it
     * must run after setContentView.
     */
    private fun createSectionFragment(section: Account.Section): Fragment {
        val sectionFragment = AccountSectionFragment()
        val bundle = Bundle()
        bundle.putString("section", Gson().toJson(section, Account.Section::class.java))
        sectionFragment.arguments = bundle

        findViewById<TabLayout>(R.id.tabLayout).addTab(findViewById<TabLayout>(R.id.tabLayout).newTab().setText(section.name))
        return sectionFragment
    }
}

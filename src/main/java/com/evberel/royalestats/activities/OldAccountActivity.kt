/*
 * Shows one player's stats, passed in as OldAccount JSON: a name and platform header, a background
 * picked from the name, and one tab and pager page per section. The ViewPager and TabLayout follow
 * each other, and page scrolling also slides the horizontal background view. The toolbar share
 * item builds a short Firebase Dynamic Link and opens a share chooser. The handler created in
 * onCreate is shared by the delayed rating prompt and by onResume, which shows the share tap
 * target once on first run and otherwise runs the AdManager show or load calls.
 */
package com.evberel.royalestats.activities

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
import com.evberel.royalestats.fragments.account.OldAccountSectionFragment
import com.evberel.royalestats.models.OldAccount
import com.evberel.royalestats.utilities.AdManager
import com.evberel.royalestats.utilities.EventManager

class OldAccountActivity : AppCompatActivity() {

    /**
     * Set from the parsed account in onCreate, then read by the share link, the share titles and
     * the share text.
     */
    private lateinit var accountName : String
    /**
     * Paired with smallBackgrounds by index, so both arrays must keep the same order and length.
     */
    private val backgrounds = intArrayOf(R.drawable.bg, R.drawable.bg2)
    private val smallBackgrounds = intArrayOf(R.drawable.bg_small, R.drawable.bg2_small)
    /**
     * Created in onCreate before any postDelayed call, and reused by onResume for the tap target
     * and ad delays.
     */
    private lateinit var handler : Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        // Initialize the rate this app plugin
        handler = Handler()
        // Waits 2.5 s before the rating prompt; a BadTokenException, thrown when the window can no
        // longer host the dialog, is caught so it cannot crash the activity.
        handler.postDelayed({
            try {
                val shown = RateThisApp.showRateDialogIfNeeded(this)
                if (shown) EventManager.logEvent("accountactivity_askrating", this)
            } catch (e : WindowManager.BadTokenException) {

            }
        }, 2500)

        // Expects the "account" extra to hold OldAccount JSON.
        val accountText = intent.getStringExtra("account")
        val gson = Gson()
        val account = gson.fromJson(accountText, OldAccount::class.java)

        val accountNameView = findViewById<TextView>(R.id.accountNameView)
        accountNameView.text = account.name

        val accountPlatformView = findViewById<TextView>(R.id.accountPlatformView)
        accountPlatformView.text = account.platform

        accountName = account.name

        // Determine our backgrounds
        val backgroundIndex = account.name.length % 2

        //set background
        try {
            // The parity of the name length picks the background: for "Ninja", 5 % 2 = 1, so bg2
            // is used.
            findViewById<ImageView>(R.id.bg).setImageResource(backgrounds[backgroundIndex])
        } catch (e: OutOfMemoryError) {
            // Falls back to the smaller image of the same index when decoding the full-size one
            // runs out of memory.
            findViewById<ImageView>(R.id.bg).setImageResource(smallBackgrounds[backgroundIndex])
        }

        val sectionFragments = ArrayList<Fragment>()
        // createSectionFragment also appends a tab, so tab i and fragment i describe the same
        // section.
        for (section in account.sections) {
            sectionFragments.add(createSectionFragment(section))
        }

        // With five or more sections the tabs scroll; with four or fewer the default tab mode
        // stays.
        if (account.sections.size > 4 ) {
            val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
            tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        }

        initPagers(sectionFragments)
        initActionBar()
    }

    /**
     * Highlights the share toolbar item, which needs the menu already inflated; tapping the
     * highlight runs the same share flow as the menu item.
     */
    private fun introduceShareFeature() {
        TapTargetView.showFor(this, TapTarget.forToolbarMenuItem(findViewById<Toolbar>(R.id.toolbar), R.id.shareItem, "Share this player's statistics with your friends!").cancelable(true).tintTarget(false),
                object : TapTargetView.Listener() {
                    override fun onTargetClick(view: TapTargetView) {
                        super.onTargetClick(view)
                        onShareClick()
                    }

                })
    }

    /**
     * Uses the layout toolbar as the action bar, with a back arrow that acts like the back button.
     */
    private fun initActionBar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_black_24dp)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Shows a progress dialog, requests a short link whose query carries the URL-encoded account
     * name, and on success sends the link through a chooser; the listeners are tied to this
     * activity's lifecycle.
     */
    private fun onShareClick() {
        val pd = ProgressDialog(this)

        /** Log event to analytics  */
        EventManager.logEvent("accountactivity_shareclick", this)

        pd.show()

        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse("http://app.example?user=" + Uri.encode(accountName)))
                .setDynamicLinkDomain("links.example")
                .setSocialMetaTagParameters(
                        DynamicLink.SocialMetaTagParameters.Builder()
                                .setTitle("$accountName's stats (Fortnite Battle Royale)")
                                .setDescription("Check "+accountName+"'s Fortnite Battle Royale Stats on RoyaleStats!")
                                .setImageUrl(Uri.parse("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/new-logo-play-store.png?alt=media&token=YOUR_STORAGE_TOKEN"))
                                .build())
                .buildShortDynamicLink()
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        // Short link created
                        val shortLink = task.result.shortLink
                        // For account "Ninja" this reads "Check out Ninja's stats here (Fortnite
                        // Battle Royale): " followed by the short link.
                        val text = "Check out $accountName's stats here (Fortnite Battle Royale): $shortLink"

                        val share = Intent()
                        share.action = Intent.ACTION_SEND
                        share.putExtra(Intent.EXTRA_TEXT, text)
                        share.type = "text/plain"
                        startActivity(Intent.createChooser(share, "Share $accountName's stats"))
                        pd.dismiss()
                    }

                }.addOnFailureListener(this) {
                    pd.dismiss()
                }
    }

    /**
     * The inflated menu supplies shareItem, which both onOptionsItemSelected and the tap target
     * refer to.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.account_toolbar, menu)
        return true
    }

    /**
     * Returns true for every item, including items it does not handle.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.shareItem -> {
                onShareClick()
            }
        }

        return true
    }

    /**
     * Moves the background at half the pager's speed. With a 1080 px screen, position 1 and an
     * offset of 200 px, it scrolls to 200/2 + 1*1080/2 = 640. A zero offset (page at rest) is
     * skipped.
     */
    private fun initPagers(sectionFragments : ArrayList<Fragment>) {
        findViewById<ViewPager>(R.id.viewPagerView).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                if (positionOffsetPixels == 0) return
                findViewById<HorizontalScrollView>(R.id.horizontalScrollView).smoothScrollTo(positionOffsetPixels/2 + position*Resources.getSystem().displayMetrics.widthPixels/2, 0)

            }

            override fun onPageSelected(position: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        // Keeps up to four pages on each side of the current one alive.
        findViewById<ViewPager>(R.id.viewPagerView).offscreenPageLimit = 4
        findViewById<ViewPager>(R.id.viewPagerView).adapter = PagerAdapter(supportFragmentManager, sectionFragments)
        // Pager-to-tab syncing; the tab listener below does tab-to-pager, so either control drives
        // the other.
        findViewById<ViewPager>(R.id.viewPagerView).addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(findViewById<TabLayout>(R.id.tabLayout)))
        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                findViewById<ViewPager>(R.id.viewPagerView).currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
    }

    override fun onResume() {
        super.onResume()

        // Check whether the app is ran for the first time
        val prefs = getSharedPreferences("shareFeature", MODE_PRIVATE)
        // The flag defaults to true, so the first visit clears it, schedules the tap target, and
        // skips ads for that resume.
        if (prefs.getBoolean("firstrun", true)) {
            prefs.edit().putBoolean("firstrun", false).apply()
            handler.postDelayed({introduceShareFeature()}, 250)
            return
        }

        // Initiate an ad
        if (!AdManager.isAdmobInit()) {
            // Initialises and loads an ad only when AdManager reports it is not yet initialised.
            AdManager.initAdmob(this)
            AdManager.loadAdmobAd()
        }

        // A loaded ad is shown after 1.1 s; otherwise it is loaded and then shown. Both paths run
        // only when permissionToShow is set.
        if (AdManager.isAdmobLoaded()) {
            if (AdManager.permissionToShow) handler.postDelayed({AdManager.showAd()}, 1100)
        } else {
            if (AdManager.permissionToShow) AdManager.loadAdThenShow()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Passes the section to its fragment as JSON under "section" and adds a tab titled with the
     * section name.
     */
    private fun createSectionFragment(section: OldAccount.Section): Fragment {
        val sectionFragment = OldAccountSectionFragment()
        val bundle =Bundle()
        bundle.putString("section", Gson().toJson(section, OldAccount.Section::class.java))
        sectionFragment.arguments = bundle

        val tab = findViewById<TabLayout>(R.id.tabLayout).newTab().setText(section.name)
        findViewById<TabLayout>(R.id.tabLayout).addTab(tab)
        return sectionFragment
    }
}

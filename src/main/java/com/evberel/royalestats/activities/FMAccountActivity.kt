/*
 * Shows one account's statistics, read from the JSON "account" intent extra, as a spinner of
 * overviews whose sections become pages in a ViewPager kept in step with a TabLayout. onCreate
 * must build the four reusable section fragments, the pager, placeholder tabs and toolbar before
 * bind fills the spinner. Picking a spinner item runs bindOverview, which gives the sections to
 * those fragments, rebuilds the tabs and refreshes the pager through the list handed to its
 * adapter. One Handler delays the rating prompt, the first-run feature tour and ad display.
 * Sharing builds a short dynamic link and opens a chooser.
 */
package com.evberel.royalestats.activities

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.gson.Gson
import com.kobakei.ratethisapp.RateThisApp
import com.evberel.royalestats.R
import com.evberel.royalestats.adapters.PagerAdapter
import com.evberel.royalestats.fragments.account.FMAccountSectionFragment
import com.evberel.royalestats.models.FMAccount
import com.evberel.royalestats.utilities.AdManager
import com.evberel.royalestats.utilities.EventManager

class FMAccountActivity: AppCompatActivity() {

    /**
     * Paired by index with smallBackgrounds, so one computed index picks either size of the same
     * image.
     */
    private val backgrounds = intArrayOf(R.drawable.bg, R.drawable.bg2)
    private val smallBackgrounds = intArrayOf(R.drawable.bg_small, R.drawable.bg2_small)
    private lateinit var pagerAdapter: PagerAdapter
    /**
     * Created once and reused for every overview; a section's position decides which instance
     * shows it.
     */
    private lateinit var sectionFragments: List<FMAccountSectionFragment>
    /**
     * Passed to the pager adapter, so it must be filled before notifyDataSetChanged is called in
     * bindOverview.
     */
    private lateinit var currentSectionFragments: ArrayList<FMAccountSectionFragment>
    /**
     * Set in bind and read by onShareClick; as lateinit it must be assigned before any share
     * request.
     */
    private lateinit var accountName: String
    /**
     * Created in onCreate, so onResume, which runs after it, can post delayed work on it.
     */
    private lateinit var handler: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fmaccount)

        handler = Handler()

        // The 2500 ms delay lets the screen settle first; BadTokenException is caught for when the
        // window can no longer host a dialog.
        handler.postDelayed({
            try{
                val showingDialog = RateThisApp.showRateDialogIfNeeded(this)
                if(showingDialog){
                    EventManager.logEvent("fmaccountactivity_askrating", this)
                }
            }catch (e: WindowManager.BadTokenException){
                //Something happened and couldn't show dialog
            }

        }, 2500)

        // Order matters: initPagers hands currentSectionFragments to the adapter, so
        // initSectionFragments must run first or the lateinit read throws.
        initSectionFragments()
        initPagers()
        initTabs()
        initActionBar()

        // A missing or malformed extra makes this parse fail, and nothing below can run without
        // the account.
        val account = Gson().fromJson(intent.getStringExtra("account"), FMAccount::class.java)

        if(account.name == "Ninja"){
            findViewById<ImageView>(R.id.bg).setImageResource(R.drawable.myboyninja)
        }
        else {
            // Name length parity picks the background, e.g. a 7-letter name gives 7 % 2 = 1 and
            // the second image, a 6-letter name gives 0.
            val bgIndex = account.name.length % 2
            // Decoding the full-size drawable can run out of memory; the smaller image at the same
            // index is tried instead.
            try {
                findViewById<ImageView>(R.id.bg)
                        .setImageResource(backgrounds[bgIndex])
            } catch (e: OutOfMemoryError) {
                //load smaller image
                findViewById<ImageView>(R.id.bg)
                        .setImageResource(smallBackgrounds[bgIndex])
            }
        }

        val spinner = findViewById<Spinner>(R.id.overviewSpinner)
        // Set before bind assigns the adapter, so the spinner's initial selection of position 0
        // binds the first overview.
        spinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position indexes overviews directly because bind adds the spinner names in the
                // same order.
                bindOverview(account.overviews[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        bind(account)

        // Hidden only after the account and spinner are bound.
        val pb = findViewById<ProgressBar>(R.id.progressBar)
        pb.visibility = View.GONE
    }

    private fun bind(account: FMAccount){
        val nameView = findViewById<TextView>(R.id.accountNameView)
        nameView.text = account.name
        accountName = account.name

        //Init spinner
        val overviewNames = arrayListOf<String>()
        // Names keep the overviews' order, which is the mapping onItemSelected relies on.
        for(overview in account.overviews){
            overviewNames.add(overview.name)
        }
        val adapter = ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, overviewNames)
        val spinner = findViewById<Spinner>(R.id.overviewSpinner)
        spinner.adapter = adapter
    }

    /**
     * Rebuilds tabs and pages from scratch: e.g. an overview with 3 sections clears the list and
     * tabs, then gives sections 0 to 2 to fragments 0 to 2, leaving the fourth fragment out of the
     * pager.
     */
    private fun bindOverview(overview: FMAccount.Overview){
        val sections = overview.sections
        currentSectionFragments.clear()
        findViewById<TabLayout>(R.id.tabLayout).removeAllTabs()

        //Init fragments
        for(i in 0 until sections.size){
            val section = sections[i]
            findViewById<TabLayout>(R.id.tabLayout).addTab(
                    findViewById<TabLayout>(R.id.tabLayout).newTab().setText(section.name)
            )

            // The same instance is reused by index, so it gets the new section and a flag asking
            // it to redraw.
            val f = sectionFragments[i]
            f.section = section
            f.needsUpdate = true
            currentSectionFragments.add(f)
        }

        //Update pager adapter
        pagerAdapter.notifyDataSetChanged()

        //Update fragments
        for(f in currentSectionFragments){
            // Every fragment added above is flagged; the flag is cleared after update so a
            // fragment is not redrawn twice for one bind.
            if(f.needsUpdate) {
                f.update()
                f.needsUpdate = false
            }
        }

        //Select second tab
        if(currentSectionFragments.size > 1){
            // With two or more sections the second tab is selected, and the tab strip is scrolled
            // by half the screen width, e.g. 540 px on a 1080 px wide screen.
            findViewById<TabLayout>(R.id.tabLayout)
                    .getTabAt(1)!!.select()

            findViewById<HorizontalScrollView>(R.id.horizontalScrollView)
                    .smoothScrollTo(Resources.getSystem().displayMetrics.widthPixels / 2, 0)
        }
    }

    /**
     * Four fragments match the four placeholder tabs from initTabs and the pager's offscreen limit
     * of 4.
     */
    private fun initSectionFragments(){
        sectionFragments = arrayListOf<FMAccountSectionFragment>().apply {
            for(i in 0 until 4){
                add(FMAccountSectionFragment())
            }
        }
        currentSectionFragments = arrayListOf()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.account_toolbar, menu)
        return true
    }

    /**
     * Only the share item has an action, but true is returned for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.shareItem -> {
                onShareClick()
            }
        }
        return true
    }

    /**
     * Empty placeholder tabs shown until bindOverview removes them and adds named ones.
     */
    private fun initTabs(){
        (0 until 4).forEach {
            val tab = findViewById<TabLayout>(R.id.tabLayout).newTab()
            findViewById<TabLayout>(R.id.tabLayout).addTab(tab)
        }
    }

    /**
     * Runs a two-step tour: the spinner target comes first, and a click, long click or cancel on
     * it moves on to the share target, whose click starts a share.
     */
    private fun introduceFeatures(){
        fun showShareFeature(){
            TapTargetView.showFor(this,
                    TapTarget.forToolbarMenuItem(findViewById<Toolbar>(R.id.toolbar), R.id.shareItem,
                            "Share this player's statistics with your friends!")
                            .cancelable(true)
                            .tintTarget(false), object: TapTargetView.Listener(){

                        override fun onTargetClick(view: TapTargetView) {
                            super.onTargetClick(view)
                            onShareClick()
                        }
                    })
        }

        TapTargetView.showFor(this,
                TapTarget.forView(findViewById<Spinner>(R.id.overviewSpinner), "Change the season by clicking here")
                        .cancelable(true)
                        .tintTarget(false), object: TapTargetView.Listener(){
                    override fun onTargetClick(view: TapTargetView) {
                        super.onTargetClick(view)
                        showShareFeature()
                    }

                    override fun onTargetLongClick(view: TapTargetView?) {
                        super.onTargetLongClick(view)
                        showShareFeature()
                    }

                    override fun onTargetCancel(view: TapTargetView?) {
                        super.onTargetCancel(view)
                        showShareFeature()
                    }
                })
    }

    /**
     * The toolbar's back arrow and the up action both go through onBackPressed.
     */
    private fun initActionBar(){
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).navigationIcon =
                ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_black_24dp)
        findViewById<Toolbar>(R.id.toolbar)
                .setNavigationOnClickListener {
                    onBackPressed()
                }
    }

    /**
     * Shows a progress dialog while a short link is built; the account name is URL-encoded so
     * spaces and symbols stay valid, e.g. "A B" becomes "A%20B".
     */
    fun onShareClick(){
        // The dialog is dismissed on success or failure of the link request.
        val progDialog = ProgressDialog(this)
        EventManager.logEvent("fmaccountactivity_shareclick", this)
        progDialog.show()
        FirebaseDynamicLinks.getInstance()
                .createDynamicLink()
                .setLink(Uri.parse("http://stats-share.example?user=${Uri.encode(accountName)}"))
                .setDynamicLinkDomain("example.app.goo.gl")
                .setSocialMetaTagParameters(
                        DynamicLink.SocialMetaTagParameters.Builder()
                                .setTitle("$accountName's stats (Fortnite Battle Royale)")
                                .setDescription("Check $accountName's Fortnite Battle Royale Stats on RoyaleStats!")
                                .setImageUrl(Uri.parse("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/new-logo-play-store.png?alt=media&token=YOUR_TOKEN"))
                                .build())
                .buildShortDynamicLink()
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        // The short link goes into plain text shared through a system chooser, so
                        // the user picks the app.
                        val shortLink = task.result.shortLink

                        val text = "Check out $accountName's stats here (Fortnite Battle Royale): $shortLink"
                        val sendIntent = Intent()
                        sendIntent.action = Intent.ACTION_SEND
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text)
                        sendIntent.type = "text/plain"
                        startActivity(Intent.createChooser(sendIntent, "Share $accountName's stats"))

                        // Dismissed after the chooser starts so the dialog covers the whole link
                        // request.
                        progDialog.dismiss()
                    }
                }.addOnFailureListener(this) {
                    progDialog.dismiss()
                }
    }

    /**
     * Sets up the pager and both directions of tab syncing; a page-change listener also scrolls
     * the tab strip to follow swipes.
     */
    private fun initPagers(){
        pagerAdapter =  PagerAdapter(supportFragmentManager, currentSectionFragments)
        findViewById<ViewPager>(R.id.viewPagerView)
                .addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {

                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        // A zero offset means the page has settled, so no scroll is sent.
                        if(positionOffsetPixels != 0) {
                            //Smooth scroll
                            findViewById<HorizontalScrollView>(R.id.horizontalScrollView)
                                    .smoothScrollTo(position * Resources.getSystem().displayMetrics.widthPixels / 2 + positionOffsetPixels / 2, 0)
                        }
                    }

                    override fun onPageSelected(position: Int) {
                    }
        })

        // A limit of 4 keeps all section pages alive, so swiping back does not recreate them.
        findViewById<ViewPager>(R.id.viewPagerView).offscreenPageLimit = 4
        findViewById<ViewPager>(R.id.viewPagerView).adapter = pagerAdapter
        // Pager swipes update the selected tab, and the tab listener below moves the pager when a
        // tab is tapped.
        findViewById<ViewPager>(R.id.viewPagerView).addOnPageChangeListener(
                TabLayout.TabLayoutOnPageChangeListener(findViewById<TabLayout>(R.id.tabLayout)))
        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(
                object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        findViewById<ViewPager>(R.id.viewPagerView).currentItem = tab.position
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab) {

                    }

                    override fun onTabReselected(tab: TabLayout.Tab) {
                    }
                })
    }

    /**
     * On first run the tour is shown instead of ads, and the flag is saved before posting it so
     * the tour appears only once.
     */
    override fun onResume() {
        super.onResume()

        val sharedPreferences = getSharedPreferences("features", Context.MODE_PRIVATE)
        if(sharedPreferences.getBoolean("firstrun", true)){
            //Show feature introduction

            sharedPreferences.edit().putBoolean("firstrun", false).apply()

            handler.postDelayed({
                introduceFeatures()
            }, 250)
        }else {
            // Ads are set up once, then shown after 1100 ms if already loaded and allowed, or
            // loaded and then shown if allowed but not loaded yet.
            if(!AdManager.isAdmobInit()){
                AdManager.initAdmob(this)
                AdManager.loadAdmobAd()
            }
            if(AdManager.isAdmobLoaded()){
                if(AdManager.permissionToShow){
                    handler.postDelayed({
                        AdManager.showAd()
                    }, 1100)
                }
            }else{
                if(AdManager.permissionToShow){
                    AdManager.loadAdThenShow()
                }
            }
        }
    }

    /**
     * Up navigation behaves the same as the toolbar's back arrow.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}

/*
 * Hosts nine fragment pages in a ViewPager and switches between them from a navigation drawer that
 * the toolbar home button opens. onCreate must create the fragments before the pager adapter
 * copies them into its list, and setFragment maps drawer menu ids to page indexes that must match
 * that list's order. An incoming dynamic link starts FMSelectAccountTask with the link's "user"
 * query parameter. On first launch the app subscribes to two messaging topics once, and ads are
 * set up at creation and again on each resume if they are not initialized or not loaded.
 */
package com.evberel.royalestats.activities

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.GravityCompat
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.messaging.FirebaseMessaging
import com.kobakei.ratethisapp.RateThisApp
import com.evberel.royalestats.R
import com.evberel.royalestats.fragments.main.ItemsFragment
import com.evberel.royalestats.fragments.main.LeaderboardsFragment
import com.evberel.royalestats.fragments.main.LeaksFragment
import com.evberel.royalestats.fragments.main.MapFragment
import com.evberel.royalestats.fragments.main.NewsFragment
import com.evberel.royalestats.fragments.main.SearchFragment
import com.evberel.royalestats.fragments.main.SettingsFragment
import com.evberel.royalestats.fragments.main.ShopFragment
import com.evberel.royalestats.fragments.main.TweetsFragment
import com.evberel.royalestats.tasks.FMSelectAccountTask
import com.evberel.royalestats.utilities.AdManager
import com.evberel.royalestats.utilities.EventManager
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity()
{
    // These lateinit fields are assigned in initFragments; reading any of them earlier, as
    // initViewPager does, would throw UninitializedPropertyAccessException.
    private lateinit var newsFragment: NewsFragment
    private lateinit var searchFragment: SearchFragment
    private lateinit var leaderboardsFragment: LeaderboardsFragment
    private lateinit var itemsFragment: ItemsFragment
    private lateinit var mapFragment: MapFragment
    private lateinit var shopFragment: ShopFragment
    private lateinit var leaksFragment: LeaksFragment
    private lateinit var tweetsFragment: TweetsFragment
    private lateinit var settingsFragment: SettingsFragment
    
    override fun onCreate(savedInstanceState: Bundle?)
    {
        // The theme is applied before super.onCreate and setContentView, so it is in effect when
        // the layout is inflated.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        listenToDynamicLink()
        initActionbar()
        initDrawer()
        // This must run before initViewPager, whose adapter reads every fragment field when it is
        // built.
        initFragments()
        initViewPager()
        EventManager.init(this)
        
        // The default of true makes a missing key count as the first launch; once it is set to
        // false, the topic subscriptions below are not repeated on later launches.
        val sharedPreferences = getSharedPreferences("first_time", MODE_PRIVATE)
        if (sharedPreferences.getBoolean("first_time", true))
        {
            FirebaseMessaging.getInstance().subscribeToTopic("news")
            FirebaseMessaging.getInstance().subscribeToTopic("leaks")
            
            sharedPreferences.edit().putBoolean("first_time", false).apply()
        }
        
        AdManager.initAdmob(this)
        AdManager.loadAdmobAd()
        
        RateThisApp.onCreate(this)
        
        // The pager starts on page 0, the news fragment, so the title matches it.
        title = "News"
    }
    
    private fun listenToDynamicLink()
    {
        // The listener is tied to this activity's lifecycle, and its body reads the activity
        // intent's data rather than pendingDynamicLinkData.
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData ->
                if (intent.data != null)
                {
                    // accountName is null when the URI has no "user" parameter, and it is passed
                    // on as is.
                    val accountName = intent.data!!.getQueryParameter("user")
                    
                    // Consume the link so it is not handled again
                    intent.data = null
                    FMSelectAccountTask(this, null, accountName, true,
                                        null,false).execute()
                }
            }
    }
    
    private fun initActionbar()
    {
        setSupportActionBar(toolbar)
        
        // The non-null assertion holds because setSupportActionBar has just installed the toolbar;
        // the menu icon replaces the up arrow, since onOptionsItemSelected opens the drawer for
        // this button.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp)
    }
    
    private fun initFragments()
    {
        newsFragment = NewsFragment()
        searchFragment = SearchFragment()
        leaderboardsFragment = LeaderboardsFragment()
        itemsFragment = ItemsFragment()
        mapFragment = MapFragment()
        shopFragment = ShopFragment()
        leaksFragment = LeaksFragment()
        tweetsFragment = TweetsFragment()
        settingsFragment = SettingsFragment()
    }
    
    private fun initViewPager()
    {
        // A limit of 9 is more than the 8 neighbours any page can have, so every page stays alive
        // and switching never rebuilds a page's views.
        mainViewPager.offscreenPageLimit = 9
        mainViewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager)
        {
            // The list order sets the page indexes used in setFragment: news 0, search 1,
            // leaderboards 2, items 3, map 4, shop 5, leaks 6, tweets 7, settings 8.
            val fragments: List<Fragment> = listOf(
                newsFragment,
                searchFragment,
                leaderboardsFragment,
                itemsFragment,
                mapFragment,
                shopFragment,
                leaksFragment,
                tweetsFragment,
                settingsFragment
            )
            
            // FragmentPagerAdapter calls this only when the fragment manager does not already hold
            // a fragment for the position.
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }
            
            override fun getCount(): Int {
                // This count is fixed and must stay equal to the size of fragments, or getItem
                // would index past the list.
                return 9
            }
        }
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        return when (item.itemId)
        {
            android.R.id.home ->
            {
                // Returning true below marks the home press as handled, so the superclass does not
                // process it.
                drawerLayout.openDrawer(GravityCompat.START)
                
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    
    private fun initDrawer()
    {
        navigationView.setNavigationItemSelectedListener { menuItem ->
            menuItem.isChecked = true
            drawerLayout.closeDrawers()
        
            setFragment(menuItem.itemId)
        
            true
        }
    }
    
    private fun setFragment(menuItemId: Int)
    {
        // Each page change passes false for smooth scrolling, so the pager jumps straight to the
        // page; a menu id not listed here throws IllegalArgumentException.
        when (menuItemId)
        {
            R.id.navigation_news -> {
                try
                {
                    mainViewPager.setCurrentItem(0, false)
                }
                catch (ex: Exception) {
                
                }
            }
            R.id.navigation_search ->      mainViewPager.setCurrentItem(1, false)
            R.id.navigation_leaderboards ->mainViewPager.setCurrentItem(2, false)
            // This drawer entry opens index 3, the items fragment.
            R.id.navigation_weapongroups ->mainViewPager.setCurrentItem(3, false)
            R.id.navigation_map ->         mainViewPager.setCurrentItem(4, false)
            R.id.navigation_shop -> {
                try
                {
                    mainViewPager.setCurrentItem(5, false)
                }
                catch (ex: Exception) {

                }
            }
            R.id.navigation_leaks ->
            {
                try {
                    mainViewPager.setCurrentItem(6, false)
                }
                catch (ex: Exception) {
                
                }
            }
            R.id.navigation_tweets ->   mainViewPager.setCurrentItem(7, false)
            R.id.navigation_settings -> mainViewPager.setCurrentItem(8, false)
            else ->                                   throw IllegalArgumentException("Menu item id not found.")
        }
    }
    
    override fun onResume()
    {
        super.onResume()
        
        // On resume, an ad setup that was never initialized is initialized and loaded; if it is
        // initialized but has no loaded ad, only a new load is requested.
        AdManager.setPermissionToShow(true)
        if (!AdManager.isAdmobInit())
        {
            AdManager.initAdmob(this)
            AdManager.loadAdmobAd()
        }
        else if (!AdManager.isAdmobLoaded())
        {
            AdManager.loadAdmobAd()
        }
    }
}

/*
 * Shows one news item passed as NewsItem JSON: Picasso loads the thumbnail, the title becomes the
 * activity title, and a WebView renders an HTML page. That page is built from the escaped title as
 * a heading plus the item's content, with a stylesheet prepended. The WebView is paused and
 * resumed along with the activity.
 */
package com.evberel.royalestats.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.support.v7.widget.Toolbar
import android.webkit.WebView
import android.widget.ImageView

import com.google.gson.Gson
import com.evberel.royalestats.R
import com.evberel.royalestats.models.NewsItem
import com.evberel.royalestats.utilities.EventManager
import com.squareup.picasso.Picasso

class ReadNewsItemActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_readnewsitem)
        initActionBar()
        val gson = Gson()
        // The "newsItem" extra must be a String of NewsItem JSON, or the cast throws.
        val newsItem = gson.fromJson(intent.extras.get("newsItem") as String, NewsItem::class.java)
        bind(newsItem)
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        EventManager.logEvent("readnewsitemactivity_visit", this)
    }

    private fun initActionBar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
    }

    private fun bind(newsItem : NewsItem) {
        Picasso.get().load(newsItem.thumbnailUrl).into(findViewById<ImageView>(R.id.image))
        title = newsItem.title
        // The title is HTML-escaped and a null title gives an empty heading; the content that
        // follows is appended unescaped.
        var htmlData = """<h1>${TextUtils.htmlEncode(newsItem.title ?: "")}</h1>"""
        htmlData += newsItem.content
        // The relative href resolves against the base URL below, so the page loads newsItem.css
        // from the app's assets.
        htmlData = """<link rel="stylesheet" type="text/css" href="newsItem.css" />""" + htmlData
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.allowFileAccess = false
        webView.settings.allowFileAccessFromFileURLs = false
        webView.settings.allowUniversalAccessFromFileURLs = false
        webView.loadDataWithBaseURL("file:///android_asset/", htmlData, "text/html", "UTF-8", null)

    }

    override fun onResume() {
        super.onResume()
        // Forwards the activity's resume to the WebView, matching the pause forwarded in onPause.
        findViewById<WebView>(R.id.webView).onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<WebView>(R.id.webView).onPause()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}

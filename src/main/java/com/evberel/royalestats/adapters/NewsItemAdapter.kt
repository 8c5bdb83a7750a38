/*
 * Shows NewsItem entries as rows with thumbnail, title, plain-text summary and date. Tapping a row
 * logs an event, turns the whole item into JSON with Gson and opens ReadNewsItemActivity with that
 * string as an extra. The adapter's context goes to every holder and is used both for logging and
 * for starting the activity.
 */
package com.evberel.royalestats.adapters

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.Gson
import com.evberel.royalestats.R
import com.evberel.royalestats.activities.ReadNewsItemActivity
import com.evberel.royalestats.models.NewsItem
import com.evberel.royalestats.utilities.EventManager
import com.squareup.picasso.Picasso

class NewsItemAdapter(private val newsItems: ArrayList<NewsItem>, private val context: Context)
    : RecyclerView.Adapter<NewsItemAdapter.NewsItemViewHolder>() {

    class NewsItemViewHolder(itemView: View, val context: Context) : RecyclerView.ViewHolder(itemView) {

        fun bind(newsItem: NewsItem) {
            Picasso.get().load(newsItem.thumbnailUrl).into(itemView.findViewById<ImageView>(R.id.thumbnail))
            itemView.findViewById<TextView>(R.id.title).text = newsItem.title
            // Html.fromHtml turns the markup into styled text in which line breaks become
            // newlines. replace then strips those newlines and any literal <br> or <br/> that is
            // left, and it returns a plain String without the styling. For example, "Hi<br>there"
            // becomes "Hithere".
            itemView.findViewById<TextView>(R.id.shortContent).text =
                    Html.fromHtml(newsItem.short).replace("\n|<br>|<br/>".toRegex(), "")
            itemView.findViewById<TextView>(R.id.date).text = newsItem.date

            itemView.setOnClickListener {
                EventManager.logEvent("newsfragment_itemclick", context)
                val intent = Intent(context, ReadNewsItemActivity::class.java)
                // The item is stored under the key "newsItem", so the opened activity must read
                // that same key and decode it as a NewsItem.
                intent.putExtra("newsItem", Gson().toJson(newsItem))
                context.startActivity(intent)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsItemViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_newsitem, parent, false)
        return NewsItemViewHolder(itemView, context)
    }

    override fun onBindViewHolder(holder: NewsItemViewHolder, position: Int) {
        val newsItem = newsItems[position]
        holder.bind(newsItem)
    }

    override fun getItemCount() = newsItems.size
}

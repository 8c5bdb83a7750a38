/*
 * Shows a ranked leaderboard of player summaries, one card per array entry, in array order. The
 * game mode and sorting type are fixed when the adapter is built. onBindViewHolder uses them to
 * pick the single statistic each card shows and its label. Tapping a card passes that player's
 * display name to the fragment's promptUser.
 */
package com.evberel.royalestats.adapters

import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.evberel.royalestats.R
import com.evberel.royalestats.fragments.main.LeaderboardsFragment
import com.evberel.royalestats.models.AccountMiniature

class AccountMiniatureAdapter(
        private val accountMiniatures: Array<AccountMiniature>,
        private val gameMode: String,
        private val sortingType: String,
        private val leaderboardsFragment: LeaderboardsFragment
) : RecyclerView.Adapter<AccountMiniatureAdapter.AccountMiniatureView>() {

    class AccountMiniatureView(itemView: CardView) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are found by child position inside the card's inner LinearLayout: index 0, 1 and
         * 3, with index 2 skipped. A change to that layout's child order breaks these casts.
         */
        private val rankView = (itemView.getChildAt(0) as LinearLayout).getChildAt(0) as TextView
        private val nameView = (itemView.getChildAt(0) as LinearLayout).getChildAt(1) as TextView
        private val valueView = (itemView.getChildAt(0) as LinearLayout).getChildAt(3) as TextView

        fun bind(rank: String, name: String, value: String) {
            rankView.text = rank
            nameView.text = name
            valueView.text = value
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountMiniatureView {
        val cardView =
                LayoutInflater.from(parent.context).inflate(R.layout.viewholder_accountminiature, parent, false) as CardView

        return AccountMiniatureView(cardView)
    }

    override fun onBindViewHolder(holder: AccountMiniatureView, position: Int) {
        val miniature = accountMiniatures[position]
        // The destructuring is positional. It takes components 2 to 6 and 9, so the local names
        // are only right while AccountMiniature keeps that declaration order.
        val (_, games, kills, wins, top10, top25, _, _, player) = miniature

        // The listener is set on every bind, so a recycled card replaces its old listener and
        // prompts for the player now shown.
        holder.itemView.setOnClickListener {
            leaderboardsFragment.promptUser(player.displayName)
        }

        // The rank comes only from the adapter position, so position 0 shows "#1". The array's
        // order is the ranking.
        val rank = "#${position+1}"

        val playerName = player.displayName

        // sortingType must match one of these strings exactly, or binding throws. For example,
        // "Kills" with kills 12 shows "Kills: 12".
        val value = when (sortingType) {
            "Wins" -> "Wins: $wins"
            "Kills" -> "Kills: $kills"
            "Games" -> "Games: $games"
            "Top 10/5/3" -> {
                // The same top10 value is labelled per mode. In "Duo", a top10 of 4 shows "Top 5:
                // 4".
                val label = when (gameMode) {
                    "Solo" -> "Top 10: "
                    "Duo" -> "Top 5: "
                    "Squad" -> "Top 3: "
                    else -> throw IllegalArgumentException("Gamemode not found.")
                }
                label + top10
            }
            "Top 25/12/6" -> {
                val label = when (gameMode) {
                    "Solo" -> "Top 25: "
                    "Duo" -> "Top 12: "
                    "Squad" -> "Top 6: "
                    else -> throw IllegalArgumentException("Gamemode not found.")
                }
                label + top25
            }
            else -> throw IllegalArgumentException("Sortingtype not found.")
        }

        holder.bind(rank, playerName, value)
    }

    override fun getItemCount() = accountMiniatures.size
}

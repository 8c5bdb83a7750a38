/*
 * Lays out one FMAccount overview section in a grid of prebuilt views: an optional rank row, then
 * five two-column rows of stat cells under rootLinearLayout. Callers set section and call update,
 * which binds only while the fragment is attached to an activity. onViewCreated calls update
 * itself, so a section set before the view existed still appears. bind first hides every cell
 * through hideAllStats and then shows one cell per stat, so a rebind never leaves cells of an
 * earlier section visible.
 */
package com.evberel.royalestats.fragments.account

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.evberel.royalestats.R
import com.evberel.royalestats.models.FMAccount

class FMAccountSectionFragment: Fragment() {

    var section: FMAccount.Overview.Section? = null
    /**
     * Reset to false once onViewCreated has bound the current section.
     */
    var needsUpdate = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_fmsection,container,false)!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        update()
        needsUpdate = false
    }

    /**
     * Nothing happens while detached or with no section. bind dereferences view, so this must run
     * only after onCreateView has returned.
     */
    fun update(){
        if(activity!=null){
            section?.let { bind(it) }
        }
    }



    /**
     * Children 1 through 5 of rootLinearLayout are the stat rows, and child 0 is skipped. Each
     * cell and its best-stat badge (the cell's second child) is hidden.
     */
    private fun hideAllStats(){
        var innerStatLayout: ConstraintLayout
        var bestStat: View
        var valueView: TextView
        var labelView: TextView

//        hide rank
        var rankRow = view!!.findViewById<LinearLayout>(R.id.rankRow)
        rankRow.visibility = View.GONE
        valueView = view!!.findViewById(R.id.rankValue)
        valueView.visibility = View.GONE
        labelView = view!!.findViewById(R.id.rankLabel)
        labelView.visibility = View.GONE

//        hide rest
        for(r in 1..5){
            var row = view!!.findViewById<LinearLayout>(R.id.rootLinearLayout).getChildAt(r) as LinearLayout
            row.visibility = View.GONE
            for (c in 0 until row.childCount){
                var column = (row.getChildAt(c)) as LinearLayout
                innerStatLayout = column.getChildAt(0) as ConstraintLayout
                innerStatLayout.visibility = View.GONE
                // Resource 0 removes the background, clearing a best_stat highlight left by an
                // earlier bind.
                innerStatLayout.setBackgroundResource(0)
                bestStat = column.getChildAt(1)
                bestStat.visibility = View.GONE
            }
        }
    }

    private fun bind(section: FMAccount.Overview.Section){



        var columnIndex: Int
        var rowIndex: Int

        var row: LinearLayout
        var column: LinearLayout
        var innerStatLayout: ConstraintLayout

        var bestStat: View
        var valueView: TextView
        var percentileView: TextView
        var labelView: TextView

        hideAllStats()

        // The rank row appears only for sections that carry a rank, and section.rank becomes its
        // text.
        if(section.rank!=null){
            view!!.findViewById<LinearLayout>(R.id.rankRow).visibility = View.VISIBLE
            valueView = view!!.findViewById(R.id.rankValue)
            valueView.visibility = View.VISIBLE
            labelView = view!!.findViewById(R.id.rankLabel)
            labelView.visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.rankValue).text = section.rank
        }

        val length = section.stats.size
        for(s in 0 until length){
            var stat = section.stats[s]

            // Stats fill the grid two per row, left to right. Stat 5 goes to row 5/2 = 2, column
            // 5%2 = 1, which is child 3 of rootLinearLayout. The five rows hold at most ten stats.
            rowIndex = s/2
            columnIndex = s%2
            row =view!!.findViewById<LinearLayout>(R.id.rootLinearLayout).getChildAt(rowIndex+1) as LinearLayout
            row.visibility = View.VISIBLE
            column = row.getChildAt(columnIndex) as LinearLayout
            innerStatLayout = column.getChildAt(0) as ConstraintLayout
            innerStatLayout.visibility = View.VISIBLE
            // Only the stat at bestStatIndex gets the best_stat background and a visible badge.
            if(section.bestStatIndex!=null){
                if(s==section.bestStatIndex){
                    innerStatLayout.setBackgroundResource(R.drawable.best_stat)
                    bestStat = column.getChildAt(1)
                    bestStat.visibility = View.VISIBLE
                }
            }
            valueView = innerStatLayout.getChildAt(0) as TextView
            percentileView = innerStatLayout.getChildAt(1) as TextView
            labelView = innerStatLayout.getChildAt(2) as TextView

            valueView.visibility = View.VISIBLE
            percentileView.visibility = View.VISIBLE
            labelView.visibility = View.VISIBLE

            valueView.text = stat.value
            // The percentile was just made visible above and is hidden again when the stat has
            // none.
            if(stat.percentile!=null){
                percentileView.visibility = View.VISIBLE
                percentileView.text = stat.percentile
            }
            else{
                percentileView.visibility = View.GONE
            }
            labelView.text = stat.name

        }
//        odd number of stats: show an empty slot in the last row
        if(length%2!=0){
            // With three stats, rowIndex is 1, which is child 2 of rootLinearLayout, and column
            // length%2 = 1 is the right-hand cell. That cell is made visible with its texts
            // hidden, so the lone stat sits beside a blank cell.
            rowIndex = length/2
            row =view!!.findViewById<LinearLayout>(R.id.rootLinearLayout).getChildAt(rowIndex+1) as LinearLayout

            row.visibility = View.VISIBLE
            column = row.getChildAt(length%2) as LinearLayout
            innerStatLayout = column.getChildAt(0) as ConstraintLayout
            innerStatLayout.visibility = View.VISIBLE
            valueView = innerStatLayout.getChildAt(0) as TextView
            percentileView = innerStatLayout.getChildAt(1) as TextView
            labelView = innerStatLayout.getChildAt(2) as TextView

            valueView.visibility = View.GONE
            percentileView.visibility = View.GONE
            labelView.visibility = View.GONE
        }
    }


}

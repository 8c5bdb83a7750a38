// Stand-in for KeepSafe's TapTargetView library (served only for androidx, which this
// android.support code cannot call): a layer over the activity that shows the title at its target
// and tells the listener when the target is tapped or long-pressed, or the hint is cancelled by a
// tap elsewhere.
package com.getkeepsafe.taptargetview

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

class TapTargetView(context: Context, val target: TapTarget, private val listener: Listener?) : FrameLayout(context) {

    open class Listener {
        open fun onTargetClick(view: TapTargetView) = view.dismiss(true)

        open fun onTargetLongClick(view: TapTargetView?) {
            view?.dismiss(true)
        }

        open fun onTargetCancel(view: TapTargetView?) {
            view?.dismiss(false)
        }
    }

    val targetArea = View(context)
    val titleView = TextView(context)

    init {
        setBackgroundColor(0xCC1A237E.toInt())
        if (target.isTintTarget) targetArea.setBackgroundColor(0x66FFFFFF)
        addView(targetArea, LayoutParams(0, 0))
        titleView.text = target.title
        titleView.setTextColor(Color.WHITE)
        titleView.textSize = 20f
        titleView.setPadding(32, 16, 32, 16)
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        targetArea.setOnClickListener { listener?.onTargetClick(this) }
        targetArea.setOnLongClickListener { listener?.onTargetLongClick(this); true }
        setOnClickListener { if (target.isCancelable) listener?.onTargetCancel(this) }
    }

    /**
     * Puts the target area over the target view and the title just below it.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val view = target.view() ?: return
        val here = IntArray(2).also { getLocationInWindow(it) }
        val there = IntArray(2).also { view.getLocationInWindow(it) }
        val x = there[0] - here[0]
        val y = there[1] - here[1]
        targetArea.layout(x, y, x + view.width, y + view.height)
        titleView.layout(0, y + view.height, width, y + view.height + titleView.measuredHeight)
    }

    fun dismiss(tappedTarget: Boolean) {
        (parent as? ViewGroup)?.removeView(this)
    }

    companion object {
        @JvmStatic
        fun showFor(activity: Activity, target: TapTarget, listener: Listener?): TapTargetView {
            val view = TapTargetView(activity, target, listener)
            (activity.window.decorView as ViewGroup).addView(view,
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            return view
        }
    }
}

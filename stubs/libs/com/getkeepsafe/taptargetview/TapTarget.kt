// Stand-in for KeepSafe's TapTargetView library (served only for androidx, which this
// android.support code cannot call): what a hint points at, and its title.
package com.getkeepsafe.taptargetview

import android.support.v7.widget.Toolbar
import android.view.View

class TapTarget private constructor(private val findView: () -> View?, val title: CharSequence) {

    var isCancelable = true
        private set
    var isTintTarget = true
        private set

    fun cancelable(cancelable: Boolean) = apply { isCancelable = cancelable }

    fun tintTarget(tint: Boolean) = apply { isTintTarget = tint }

    /**
     * The target's view, looked up when the hint is laid out.
     */
    fun view(): View? = findView()

    companion object {
        @JvmStatic
        fun forToolbarMenuItem(toolbar: Toolbar, itemId: Int, title: CharSequence) =
                TapTarget({ toolbar.findViewById<View>(itemId) ?: toolbar }, title)

        @JvmStatic
        fun forView(view: View, title: CharSequence) = TapTarget({ view }, title)
    }
}

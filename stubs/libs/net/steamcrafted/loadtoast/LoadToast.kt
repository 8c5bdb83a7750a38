// Stand-in for the LoadToast library (net.steamcrafted:load-toast is not served): a loading
// indicator with its text, laid over the activity until hidden.
package net.steamcrafted.loadtoast

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * A spinner-and-text bar added atop an Activity's content on show(), removed on hide(); show()
 * does nothing unless the context is an Activity.
 */
class LoadToast(context: Context?) {

    private val context: Context = requireNotNull(context)

    private val textView = TextView(context).apply {
        setTextColor(Color.WHITE)
        setPadding(16, 0, 16, 0)
    }

    val view = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(0xE0212121.toInt())
        setPadding(16, 16, 16, 16)
        addView(ProgressBar(context), LinearLayout.LayoutParams(64, 64))
        addView(textView)
    }

    fun setText(message: String) = apply { textView.text = message }

    fun setTranslationY(pixels: Int) = apply { view.translationY = pixels.toFloat() }

    fun show() = apply {
        val content = (context as? Activity)?.findViewById<ViewGroup>(android.R.id.content) ?: return@apply
        if (view.parent == null) {
            content.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        }
    }

    fun hide() {
        (view.parent as? ViewGroup)?.removeView(view)
    }
}

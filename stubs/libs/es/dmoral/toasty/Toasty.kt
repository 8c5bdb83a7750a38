// Stand-in for the Toasty library (es.dmoral:toasty is not served): an error toast that the caller
// shows.
package es.dmoral.toasty

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import android.widget.Toast

object Toasty {

    @JvmStatic
    @JvmOverloads
    fun error(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT): Toast {
        val text = TextView(context).apply {
            this.text = message
            setTextColor(Color.WHITE)
            setBackgroundColor(0xFFD32F2F.toInt())
            setPadding(32, 16, 32, 16)
        }
        return Toast.makeText(context, message, duration).apply { @Suppress("DEPRECATION") view = text }
    }
}

/*
 * Base for the app's AsyncTasks. Subclasses return a Response that holds a Status and an optional
 * value, and this class manages an optional LoadToast. onPreExecute shows the toast with the
 * constructor message, strings from publishProgress replace its text, and onPostExecute hides it,
 * so subclasses call super.onPostExecute to dismiss it.
 */
package com.evberel.royalestats.tasks

import android.content.Context
import android.os.AsyncTask
import android.widget.Toast
import es.dmoral.toasty.Toasty
import java.lang.ref.WeakReference
import net.steamcrafted.loadtoast.LoadToast

abstract class Task<Result>(context: Context,
                            private val preMessage: String,
                            showToast: Boolean = true) : AsyncTask<String, String, Task.Response<out Result>>() {

    /**
     * The value defaults to null; in the subclasses only SUCCESS responses carry one.
     */
    class Response<Result>(val status: Status, val value: Result? = null) {
        enum class Status { CONNECTION_ERROR, TEMP_ISSUES, NOT_FOUND, SUCCESS }
    }

    protected val weakContext = WeakReference(context)

    /**
     * The toast is created only when showToast is true; every later call uses ?. and does nothing
     * when it is null.
     */
    private val loadToast = if (showToast) LoadToast(weakContext.get()) else null

    override fun onPreExecute() {
        super.onPreExecute()
        loadToast?.apply {
            setText(preMessage)
            setTranslationY(300)
            show()
        }
    }

    override fun onPostExecute(response: Response<out Result>) {
        loadToast?.hide()
    }

    override fun onProgressUpdate(vararg values: String) {
        super.onProgressUpdate(*values)
        // Only the first published string is shown.
        loadToast?.setText(values[0])
    }

    protected fun showError(msg : String) = Toasty.error(weakContext.get()!!, msg, Toast.LENGTH_LONG).show()
}

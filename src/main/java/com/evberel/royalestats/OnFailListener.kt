/*
 * Declares one no-argument callback, onFail, passing no failure details.
 */
package com.evberel.royalestats

interface OnFailListener {
    fun onFail()
}

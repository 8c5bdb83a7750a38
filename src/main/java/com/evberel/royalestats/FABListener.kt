/*
 * Declares one no-argument callback, onFABClick, for implementers to handle.
 */
package com.evberel.royalestats

interface FABListener {
    fun onFABClick()
}

package com.evberel.royalestats.fragments.main

import android.support.v4.app.Fragment
import android.view.View

/**
 * The support library's Fragment has no requireView(): the fragment's view, or
 * IllegalStateException before onCreateView has returned one.
 */
fun Fragment.requireView(): View =
        view ?: throw IllegalStateException("Fragment $this has no view yet.")

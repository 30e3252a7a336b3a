package com.galsalor.contest.popup

import android.support.v4.app.Fragment
import android.view.View

// support-fragment 28.0.0 has no Fragment.requireView(): the fragment's view, which must exist.
internal fun Fragment.requireView(): View =
    view ?: throw IllegalStateException("Fragment $this has no view yet, or it was destroyed.")

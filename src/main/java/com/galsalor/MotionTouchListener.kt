package com.galsalor

import android.view.MotionEvent
import android.view.View

/**
 * Pressed effect for item views: the view shrinks a little while it is touched. It never consumes
 * the touch, so the view's click listeners still fire.
 */
class MotionTouchListener : View.OnTouchListener {

    private val mPressedScale = 0.95f
    private val mDuration = 100L

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> scale(view, mPressedScale)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> scale(view, 1f)
        }
        return false
    }

    private fun scale(view: View, value: Float) {
        view.animate().scaleX(value).scaleY(value).setDuration(mDuration).start()
    }
}

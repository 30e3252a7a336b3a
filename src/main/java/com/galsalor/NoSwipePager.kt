package com.galsalor

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * A ViewPager whose paging by swipe can be turned off; pages still change through currentItem.
 */
class NoSwipePager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    private var mPagingEnabled = true

    fun setPagingEnabled(enabled: Boolean) {
        mPagingEnabled = enabled
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return mPagingEnabled && super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return mPagingEnabled && super.onTouchEvent(event)
    }
}

/*
 * One of the two thumbs of RangeSeekBarView, the ends of the trim window: value is its place on
 * the timeline in pixels, pos where it is drawn.
 */
package com.galsalor.trimvideo.view

import android.content.res.Resources
import com.galsalor.R

class Thumb {

    var value = 0f
    var pos = 0f

    companion object {
        const val LEFT = 0
        const val RIGHT = 1

        /**
         * The left thumb starts on the timeline's left line, the padding of the timeline; the
         * right one is placed by the trimmer once the timeline's width is known.
         */
        fun initThumbs(res: Resources): List<Thumb> {
            val padding = res.getDimensionPixelOffset(R.dimen.grid_space_16).toFloat()
            val left = Thumb()
            left.value = padding
            left.pos = padding
            return listOf(left, Thumb())
        }
    }
}

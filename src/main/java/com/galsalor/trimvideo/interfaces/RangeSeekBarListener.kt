/*
 * Receives a thumb's index and value from a RangeSeekBarView.
 */
package com.galsalor.trimvideo.interfaces

import com.galsalor.trimvideo.view.RangeSeekBarView

interface RangeSeekBarListener {
    fun onCreate(rangeSeekBarView: RangeSeekBarView, index: Int, value: Float)
}

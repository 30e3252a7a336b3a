/*
 * A TextureView that sizes itself to a stored width-to-height ratio. setAspectRatio stores the two
 * ratio terms and requests a layout, and onMeasure then picks measured dimensions from them. Until
 * both terms are non-zero, the view takes whatever size its parent offers.
 */
package com.galsalor.camera

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import android.view.View

class AutoFitTextureView : TextureView {
    /**
     * Ratio terms; zero in either one turns the ratio off in onMeasure.
     */
    private var ratioWidth: Int = 0
    private var ratioHeight: Int = 0

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(
        context,
        attrs,
        defStyle
    ) {
    }

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     * calculated from the parameters. Note that the actual sizes of parameters don't matter, that
     * is, calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result.
     *
     * @param width  Relative horizontal size // 상대적 가로폭
     * @param height Relative vertical size // 상대적 세로길이
     */
    @Throws(IllegalArgumentException::class)
    fun setAspectRatio(width: Int, height: Int) {
        // Zero passes this check and disables the ratio instead of failing.
        if (width < 0 || height < 0) {
            throw IllegalArgumentException("Size cannot be negative.")
        }
        ratioWidth = width
        ratioHeight = height
        // Forces a new measure pass so onMeasure applies the new ratio.
        requestLayout()
    }

    // measure 할때마다 호출되는 콜백임
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        if (0 == ratioWidth || 0 == ratioHeight) {
            setMeasuredDimension(width, height)
        } else {
            // When the offered width is wider than the ratio allows, the width is kept and the
            // height grows. For example, 1080x1000 offered with ratio 3:4 gives 1000*3/4=750 <
            // 1080, so the result is 1080x1440, taller than offered.
            if (width > height * ratioWidth / ratioHeight) {
                setMeasuredDimension(width, width * ratioHeight / ratioWidth)
            } else {
                // Otherwise the height is kept and the width is derived from it, with integer
                // division truncating.
                setMeasuredDimension(height * ratioWidth / ratioHeight, height)
            }
        }
    }

}

/*
 * Custom view that draws a fixed-height timeline strip with a translucent shadow band, a bar and a
 * circle at each horizontal edge. It also keeps a list of thumbs whose values it can report to
 * listeners. Both constructors run init, which loads the thumbs, the dimension resources and both
 * paints. onMeasure then fixes mViewWidth, which drawShadow reads to place the right-hand marks.
 * Register listeners with addOnRangeSeekBarListener before calling initThumbForRangeSeekBar,
 * because notification reaches only listeners already in the list.
 */
package com.galsalor.trimvideo.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import com.galsalor.R
import com.galsalor.trimvideo.interfaces.RangeSeekBarListener

class RangeSeekBarView : View
{
    private val mShadowTransparent                          = Paint()
    private val mLine                                       = Paint()
    private var mPaddingTimeLine                            = 0
    private var mHeightTimeLine                             = 0
    private lateinit var mThumbs                            : List<Thumb>
    // Index of the thumb that initThumbForRangeSeekBar reports; nothing in this class changes it
    // from 0.
    private var currentThumb                                = 0

    // Set in onMeasure; drawShadow uses it to place the right-hand shadow and line, so any drawing
    // before measurement puts them at x 0.
    private var mViewWidth                                  = 0

    // Created on the first addOnRangeSeekBarListener call; while it is null, onCreate notifies no
    // one.
    private var mListeners                                  : MutableList<RangeSeekBarListener>?  = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs, 0) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        mThumbs                 = Thumb.initThumbs(resources)
        mHeightTimeLine         = getContext().resources.getDimensionPixelOffset(R.dimen.frames_video_height)
        mPaddingTimeLine        = getContext().resources.getDimensionPixelOffset(R.dimen.grid_space_16)
        isFocusable             = true
        isFocusableInTouchMode  = true

        val shadowColor         = ContextCompat.getColor(context, R.color.shadow_color)
        with(mShadowTransparent) {
            isAntiAlias = true
            color       = shadowColor
            // Alpha 177 out of 255 keeps the shadow partly transparent, about 69% opaque.
            alpha       = 177
        }

        // Line
        val lineColor           = ContextCompat.getColor(context, R.color.line_color)
        with(mLine) {
            isAntiAlias = true
            color       = lineColor
        }
    }

    fun initThumbForRangeSeekBar(){
        onCreate(this, currentThumb, getThumbValue(currentThumb))
    }

    private fun onCreate(rangeSeekBarView: RangeSeekBarView, index: Int, value: Float) {
        // Listeners are called in the order they were added.
        mListeners?.forEach {
            it.onCreate(rangeSeekBarView, index, value)
        }
    }

    private fun getThumbValue(index: Int): Float {
        return mThumbs[index].value
    }

    /**
     * Sets the value of the thumb at index.
     * The View will get invalidated when calling this method.
     *
     */
    fun setThumbValue(index: Int, value: Float) {
        // The index must be inside mThumbs, because this assignment throws on a bad index before
        // calculateThumbPos's own bounds check runs.
        mThumbs[index].value = value
        calculateThumbPos(index)

        // Tell the view we want a complete redraw
        invalidate()
    }

    private fun calculateThumbPos(index: Int) {
        if (index < mThumbs.size && mThumbs.isNotEmpty()) {
            val thumb       = mThumbs[index]
            // Because min is fixed at 0 in scaleToPixel, pos ends up equal to value for every
            // index; for example, value 0.4 gives pos 0.4.
            thumb.pos       = scaleToPixel(index, thumb.value)
        }
    }

    private fun scaleToPixel(index: Int, scaleValue: Float): Float {
        val min : Int = 0
        // Index 0 is treated as the left thumb and subtracts min; any other index adds it.
        val left : Boolean  = index == 0
        return if (left) scaleValue - min else scaleValue + min
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The desired width is only horizontal padding plus the suggested minimum, so the parent's
        // measure spec largely decides the width.
        mViewWidth              = View.resolveSizeAndState(paddingStart + paddingEnd +  suggestedMinimumWidth, widthMeasureSpec, 1)

        // The height is the timeline dimension plus vertical padding and does not depend on the
        // thumbs.
        val viewHeight          = paddingBottom + paddingTop + mHeightTimeLine
        val mViewHeight         = resolveSizeAndState(viewHeight, heightMeasureSpec, 1)
        setMeasuredDimension(mViewWidth, mViewHeight)
    }

    override fun onDraw(canvas: Canvas?)
    {
        super.onDraw(canvas)
        drawShadow(canvas)
    }

    private fun drawShadow(canvas: Canvas?)
    {
        // Draw the shadow
        canvas?.drawRect(0F, 0F, mPaddingTimeLine.toFloat(), mHeightTimeLine.toFloat(), mShadowTransparent)

        // Draw the line
        canvas?.drawRect((mPaddingTimeLine - 2).toFloat(), 0F, (mPaddingTimeLine + 2).toFloat(), mHeightTimeLine.toFloat(), mLine)
        // The bar is 4 px wide and centred on mPaddingTimeLine, and the circle sits at mid-height
        // with radius height/8 using integer division; a timeline height of 80 gives centre y 40
        // and radius 10.
        canvas?.drawCircle(mPaddingTimeLine.toFloat(), (mHeightTimeLine/2).toFloat(),  (mHeightTimeLine/8).toFloat(), mLine)

        // Draw the shadow
        canvas?.drawRect((mViewWidth - mPaddingTimeLine).toFloat(), 0F, mViewWidth.toFloat(), mHeightTimeLine.toFloat(), mShadowTransparent)

        // Draw the line
        canvas?.drawRect((mViewWidth - mPaddingTimeLine - 2).toFloat(), 0F, (mViewWidth - mPaddingTimeLine + 2).toFloat(), mHeightTimeLine.toFloat(), mLine)
        // Mirrors the left side at mViewWidth; for width 1000 and padding 32, the shadow spans x
        // 968 to 1000 and the bar 966 to 970.
        canvas?.drawCircle((mViewWidth - mPaddingTimeLine).toFloat(), (mHeightTimeLine/2).toFloat(),  (mHeightTimeLine/8).toFloat(), mLine)
    }

    fun addOnRangeSeekBarListener(listener: RangeSeekBarListener) {
        if (mListeners == null) {
            mListeners = ArrayList()
        }
        // Duplicates are not filtered, so a listener added twice is notified twice.
        mListeners?.add(listener)
    }
}

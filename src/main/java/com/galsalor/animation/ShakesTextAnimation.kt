/*
 * A RelativeLayout that pops up rainbow text. Each addShakesAnimation call builds a tilted
 * RainbowTextView inside the inflated inner layout and animates it with AdditiveAnimator. The text
 * fades in while moving to just left of the screen's centre, then fades out while rising to the
 * top edge. Both constructors need a non-null AttributeSet.
 */
package com.galsalor.animation

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.RelativeLayout

import at.wirecube.additiveanimations.additive_animator.AdditiveAnimator

import com.galsalor.R

import java.util.Random

class ShakesTextAnimation:RelativeLayout {

    lateinit var layout: RelativeLayout

    constructor(context: Context, attrs: AttributeSet): this(context, attrs, 0)

    constructor(
            context: Context,
            attrs: AttributeSet,
            defStyleAttr: Int)
            : super(context, attrs, defStyleAttr){
        init(context)
    }

    private fun randomNumber(start: Int, end: Int): Int {
        return Random().nextInt(end - start) + start
    }

    fun init(context: Context){
        // The inner layout is inflated once; a later call finds it there already.
        if (findViewById<RelativeLayout>(R.id.layoutTextAnim) != null) return
        LayoutInflater.from(context).inflate(R.layout.layout_shakes_text_anim, this, true)
        layout = findViewById(R.id.layoutTextAnim)
    }

    fun addShakesAnimation(textAnimation: String){
        // Picks a tilt of 15 to 44 degrees, with even odds of either sign. For example, drawing 0
        // and then 30 gives 30, while drawing 1 and then 30 gives -30.
        val rotation:Int = if (randomNumber(0, 2) == 0) randomNumber(15, 45) else -randomNumber(15, 45)
        val params = RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // -1 is RelativeLayout.TRUE, so the text starts at the bottom end corner before it
        // animates.
        params.addRule(ALIGN_PARENT_END, -1)
        params.addRule(ALIGN_PARENT_BOTTOM, -1)


        var textView = RainbowTextView(context)
        textView.layoutParams = params
        textView.text = textAnimation
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 70f)
        textView.typeface = ResourcesCompat.getFont(textView.context, R.font.concert_one)
        textView.setTextColor(Color.WHITE)
        textView.rotation = rotation.toFloat()


        val point = Point()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getSize(
                point
        )
        // Half the display size in pixels, the screen's centre point used as the animation target.
        val displayX:Float = point.x.toFloat() / 2
        val displayY:Float = point.y.toFloat() / 2

        // The first phase fades in over 500 ms after a 100 ms delay. then() chains a 1500 ms phase
        // that begins when the first one ends.
        AdditiveAnimator
                .animate(textView)
                .alpha(1f).setDuration(500).setStartDelay(100)
                .centerX(displayX-resources.getDimensionPixelOffset(R.dimen.grid_space_40)).centerY(displayY)
                .then()
                .alpha(0f).setDuration(1500)
                .centerX(displayX).centerY(0f)
                .start()

        // Every call adds another view to layout, which takes it out again once both phases
        // (100 + 500 + 1500 ms) are over.
        layout.addView(textView)
        layout.postDelayed({ layout.removeView(textView) }, 2100)
    }
}

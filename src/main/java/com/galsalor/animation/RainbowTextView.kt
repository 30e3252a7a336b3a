/*
 * A TextView that draws its text five times on every draw. The first four passes use a shadow in
 * the text colour, offset 5 pixels toward each diagonal. The last pass fills the text with a
 * vertical gradient, with no shadow, on top of them.
 */
package com.galsalor.animation

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

class RainbowTextView @JvmOverloads constructor(
        ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : TextView(ctx, attrs, defStyleAttr) {

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas?) {

        // The gradient spans the view's current height and is rebuilt on every draw, so it follows
        // size changes.
        val mLinearGradient = LinearGradient(
                0.0f,
                0.0f,
                0.0f,
                height.toFloat(),
                Color.parseColor("#7f00ff"),
                Color.parseColor("#5ff9d9"),
                Shader.TileMode.CLAMP
        )

        paint.setShadowLayer(2.0f, 5.0f, 5.0f, currentTextColor)
        // Clears the gradient left by the previous draw, so the shadow passes use the plain text
        // colour.
        paint.shader = null
        super.onDraw(canvas)

        paint.setShadowLayer(2.0f, -5.0f, 5.0f, currentTextColor)
        paint.shader = null
        super.onDraw(canvas)

        paint.setShadowLayer(2.0f, 5.0f, -5.0f, currentTextColor)
        paint.shader = null
        super.onDraw(canvas)

        paint.setShadowLayer(2.0f, -5.0f, -5.0f, currentTextColor)
        paint.shader = null
        super.onDraw(canvas)

        // Without the shadow, this last pass lays the gradient text over the four outlined copies.
        paint.clearShadowLayer()
        paint.shader = mLinearGradient
        super.onDraw(canvas)


    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // onFinishInflate runs only after inflation from XML, so only views created that way get
        // the software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }
}

/*
 * A LinearLayout that inflates an image and plays a frame animation on it when tapped.
 * setAnimationDrawable must run first, because start and stop do nothing while no animation is
 * set.
 */
package com.galsalor.animation

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import com.galsalor.R

import kotlinx.android.synthetic.main.layout_animation.view.*

class AnimationView: LinearLayout {

    private lateinit var mRootView: View
    private var mAnimation: AnimationDrawable? = null


    constructor(context: Context):super(context){
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet):super(context, attrs){
        init(context)
    }

    fun init(context: Context){
        mRootView = View.inflate(context, R.layout.layout_animation, this)
        animationView.setOnClickListener{
            stopAnimation()
            // Stopping first makes each tap restart the frames from the beginning, even mid-run.
            startAnimation()
        }
    }

    fun startAnimation(){
        mAnimation?.start()
    }

    fun stopAnimation(){
        mAnimation?.stop()
    }

    fun setAnimationDrawable(id: Int){
        animationView.setImageResource(id)
        // The resource must be an animation-list drawable, otherwise this cast throws
        // ClassCastException.
        mAnimation = animationView.drawable as AnimationDrawable
    }

}

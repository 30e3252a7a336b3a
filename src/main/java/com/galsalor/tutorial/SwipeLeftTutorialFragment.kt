/*
 * Shows a hand image that slides 250 pixels to the left in an endless loop. A touch on the screen
 * that ends with a finger lift pops this step off the back stack. It also writes the tutorial-seen
 * flag to false through TutorialFirstTimeManager.
 */
package com.galsalor.tutorial

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView

import com.galsalor.R

class SwipeLeftTutorialFragment: Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_swipe_left_tutorial,
            container, false)
    }

    override fun onViewCreated(view: View,
                               savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The four arguments are X and Y start and end offsets in pixels: X goes from 0 to -250
        // (leftward) over 1000 ms and jumps back to the start on each repeat.
        val translateAnimation =
            TranslateAnimation(0.0f, -250.0f, 0.0f, 0.0f).apply {
                duration = 1000
                repeatCount = Animation.INFINITE
                repeatMode = Animation.RESTART
                fillAfter = false
            }
        view.findViewById<ImageView>(R.id.imgHandFinger)
            .startAnimation(translateAnimation)
        // Last tutorial step: when the swipe is released, close it and remember that it has been
        // shown
        view.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                // Returning true on ACTION_DOWN and ACTION_MOVE consumes the gesture, which is
                // what keeps ACTION_UP coming to this listener at all.
                if (motionEvent.action != MotionEvent.ACTION_UP) return true
                fragmentManager!!.apply {
                    popBackStack()
                }
                // The nullable context is passed straight on; TutorialFirstTimeManager throws if
                // it is null because the fragment has already detached.
                TutorialFirstTimeManager(context)
                    .setFirstTime(false)
                return true
            }
        })
    }
}

/*
 * Shows a full-screen splash with a logo animation and floating notes, passes any notification
 * payload in the launching intent to NotificationUtils, then opens MainActivity after a delay.
 * onCreate builds the handler and the runnable, and onResume posts that runnable. onPause cancels
 * it and keeps the part of the delay still left, so the next onResume waits only for the
 * remainder.
 */
package com.galsalor.home

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import android.widget.ImageView
import com.galsalor.MainActivity
import com.galsalor.R
import com.galsalor.animation.NoteAnimation
import com.galsalor.notification.NotificationUtils
import kotlinx.android.synthetic.main.activity_splash_screen.*

class SplashScreenActivity : AppCompatActivity() {
    private lateinit var mAnimSet: Animator
    var time: Long = 2100
    private var delayTime: Long = 0
    private lateinit var handler: Handler
    private lateinit var runnable: Runnable
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_splash_screen)

        // A launcher start carries no extras, so there is no notification type to route.
        val type = intent.extras?.getString("type")
        val notificationUtils = NotificationUtils()
        notificationUtils.handleDataNotification(this, type, intent)

        handler = Handler()
        // Posted only from onResume; finish removes the splash from the back stack once
        // MainActivity starts.
        runnable = Runnable {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }

    }

    private fun setAnimation() {
        mAnimSet = AnimatorInflater.loadAnimator(this, R.animator.splash_animation)
        mAnimSet.apply {
            setTarget(findViewById<ImageView>(R.id.songShakeLogo))
            start()
        }
    }

    override fun onResume() {
        super.onResume()
        setAnimation()
        showNote()
        // While running, time holds the resume timestamp; while paused, the remaining delay
        delayTime = time
        handler.postDelayed(runnable, time)
        time = System.currentTimeMillis()
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(runnable)
        time = delayTime - (System.currentTimeMillis() - time)

    }

    override fun onDestroy() {
        super.onDestroy()
        mAnimSet.end()
    }

    private fun showNote() {
            val noteAnimation = NoteAnimation(this)
            // Six notes start after delays from 200 to 1700 ms, all with the same 2000 and 650
            // arguments, and are drawn into layoutSplash.
            noteAnimation.showNote(200, 2000, 650, layoutSplash)
            noteAnimation.showNote(800, 2000, 650, layoutSplash)
            noteAnimation.showNote(1300, 2000, 650, layoutSplash)
            noteAnimation.showNote(1700, 2000, 650, layoutSplash)
            noteAnimation.showNote(1700, 2000, 650, layoutSplash)
            noteAnimation.showNote(1700, 2000, 650, layoutSplash)

    }

}

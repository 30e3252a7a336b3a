/*
 * Checks the two ways the splash activity can be started, each built with Robolectric while
 * BackendRule supplies the fake backend. A launcher intent shows the splash layout, then starts
 * MainActivity and finishes, but only after about two seconds of main-looper time have passed. An
 * intent that carries notification extras starts the matching notification screen.
 */
package com.galsalor.home

import android.content.Intent
import android.os.Looper
import android.widget.RelativeLayout
import com.galsalor.BackendRule
import com.galsalor.MainActivity
import com.galsalor.R
import com.galsalor.notification.NotificationUtils
import com.galsalor.notification.webview.NotificationWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashScreenActivityTest {

    @get:Rule
    val backend = BackendRule()

    /**
     * setClass keeps the action, categories and extras of the given intent and only redirects it
     * to the splash class.
     */
    private fun start(intent: Intent) = Robolectric.buildActivity(SplashScreenActivity::class.java,
            intent.setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity::class.java)).setup().get()

    @Test
    fun launcherStartShowsTheSplashThenTheHomeScreen() {
        // frames run on the looper's clock, so the animations don't carry the clock past the delay
        ShadowChoreographer.setPaused(true)
        val splash = start(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        val shadow = shadowOf(splash)

        // the logo, its title and the notes, and no other screen yet
        assertTrue(splash.findViewById<RelativeLayout>(R.id.layoutSplash).childCount > 2)
        // The looper clock has not moved yet, so nothing has been started.
        assertNull(shadow.nextStartedActivity)

        // This advances the main-looper clock by 2.1 s, so every post delayed up to that point
        // runs, including the one that leaves the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertEquals(MainActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun notificationStartOpensItsScreenFirst() {
        val splash = start(Intent().putExtra("type", "web").putExtra("link_url", "https://www.media-app.example/news"))

        val shadow = shadowOf(splash)
        // nextStartedActivity removes one intent per call and returns null when none are left,
        // which ends the sequence. single then requires exactly one web-view screen among all the
        // started intents.
        val started = generateSequence { shadow.nextStartedActivity }.toList()
        val web = started.single { it.component!!.className == NotificationWebViewActivity::class.java.name }
        assertEquals("https://www.media-app.example/news", web.getStringExtra(NotificationUtils.BUNDLE_KEY_URL))
    }
}

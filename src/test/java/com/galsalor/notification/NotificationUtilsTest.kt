/*
 * Checks the path a message takes when it is tapped from the system tray instead of being received
 * by the service: its data arrives as string extras on SplashScreenActivity's launch intent.
 * fromTray starts the splash with those extras and returns the first two activities it started,
 * which must be MainActivity followed by the message's own screen. The image screen is then built
 * from the second intent, and its tap is followed through to the WebView.
 */
package com.galsalor.notification

import android.content.Intent
import android.webkit.WebView
import com.galsalor.BackendRule
import com.galsalor.MainActivity
import com.galsalor.R
import com.galsalor.home.SplashScreenActivity
import com.galsalor.notification.image.NotificationImageActivity
import com.galsalor.notification.webview.NotificationWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationUtilsTest {

    @get:Rule
    val backend = BackendRule()

    /** Starts the splash as a tap in the tray does, with the message's data as extras; what it opened. */
    private fun fromTray(vararg data: Pair<String, String>): List<Intent> {
        val intent = Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity::class.java)
        // Each pair becomes one string extra on the launch intent.
        data.forEach { intent.putExtra(it.first, it.second) }
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, intent).setup().get()
        // the first two; the splash then hands over to the home screen as always
        return generateSequence { shadowOf(splash).nextStartedActivity }.take(2).toList()
    }

    @Test
    fun trayMessagesOpenTheirScreenOverTheHomeScreen() {
        val image = fromTray("type" to "image", "image_url" to "images/cover-orange.png", "link_url" to "https://www.tunebox.example/promo")
        assertEquals(listOf(MainActivity::class.java.name, NotificationImageActivity::class.java.name),
                image.map { it.component!!.className })
        // Builds the image screen from the second started intent, as the system would start it.
        val screen = Robolectric.buildActivity(NotificationImageActivity::class.java, image[1]).setup().get()
        screen.findViewById<android.view.View>(R.id.imageNotification).performClick()
        screen.supportFragmentManager.executePendingTransactions()
        assertEquals("https://www.tunebox.example/promo", shadowOf(screen.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        val contest = fromTray("type" to "new_contest", "uniqId" to "summer-song")
        assertEquals(listOf(MainActivity::class.java.name, NotificationWebViewActivity::class.java.name),
                contest.map { it.component!!.className })
        // The contest screen gets its URL under NotificationUtils.BUNDLE_KEY_URL, built from the
        // uniqId.
        assertEquals("https://www.media-app.example/contest/summer-song", contest[1].getStringExtra(NotificationUtils.BUNDLE_KEY_URL))
    }
}

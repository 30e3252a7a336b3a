/*
 * Feeds data messages straight into FirebaseMessagingService.onMessageReceived and checks what
 * each message type leads to: a posted notification whose tap opens the matching screen, a
 * sign-out, or a direct start of the home screen. push builds the message from key–value pairs
 * with a fixed title and body. tap reads the posted notification from the shadow
 * NotificationManager, checks that its tap would stack MainActivity under the target screen, and
 * builds that target screen. The web screens are checked through the URL their WebView loaded
 * last.
 */
package com.galsalor.notification

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.webkit.WebView
import android.widget.ImageView
import com.galsalor.BackendRule
import com.galsalor.MainActivity
import com.galsalor.R
import com.galsalor.deeplink.DeepLinkActivity
import com.galsalor.idleMainLooperUntil
import com.galsalor.login.UserLoginManager
import com.galsalor.notification.firebaseservice.FirebaseMessagingService
import com.galsalor.notification.image.NotificationImageActivity
import com.galsalor.notification.webview.NotificationWebViewActivity
import com.galsalor.signIn
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirebaseMessagingServiceTest {

    @get:Rule
    val backend = BackendRule()

    private val mApp = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the system NotificationManager; the tests read posted notifications from it
     * instead of from a real tray.
     */
    private val mNotifications = shadowOf(mApp.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val mService = Robolectric.setupService(FirebaseMessagingService::class.java)

    /**
     * Every push carries the title News, which tap checks on the posted notification.
     */
    private fun push(vararg data: Pair<String, String>) =
            mService.onMessageReceived(RemoteMessage(mapOf(*data), "News", "Something new"))

    /** Taps the notification: the screen its intent opens, over the home screen. */
    private fun tap(): Activity {
        val notification = mNotifications.getNotification(0)
        assertEquals("News", shadowOf(notification).contentTitle)
        // savedIntents are the intents the pending intent was built from. The first must open
        // MainActivity, so the tapped screen opens over home. The last is the screen that is built
        // here.
        val intents = shadowOf(notification.contentIntent).savedIntents
        assertEquals(MainActivity::class.java.name, intents.first().component!!.className)
        // The class named by the last intent is loaded by name and built with that intent as its
        // launch intent.
        return Robolectric.buildActivity(Class.forName(intents.last().component!!.className) as Class<Activity>,
                intents.last()).setup().get()
    }

    /**
     * Reads the URL last passed to the WebView with id webView in the given activity.
     */
    private fun loadedUrl(activity: Activity) = shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl

    @Test
    fun webImageAndContestMessagesNotifyAndTheirTapOpensTheirScreen() {
        push("type" to "web", "link_url" to "https://www.tunebox.example/news")
        val web = tap() as NotificationWebViewActivity
        assertEquals("https://www.tunebox.example/news", loadedUrl(web))

        // a link to the app's own website goes to the deep link
        push("type" to "web", "link_url" to "https://www.media-app.example/video/v-ploy-summer")
        // For a link to the app's own site, the tapped screen does not show the link itself. It
        // starts DeepLinkActivity with the link in the noti:url extra.
        val link = shadowOf(tap()).nextStartedActivity
        assertEquals(DeepLinkActivity::class.java.name, link.component!!.className)
        assertEquals(Uri.parse("https://www.media-app.example/video/v-ploy-summer"), link.getParcelableExtra<Uri>("noti:url"))

        push("type" to "image", "image_url" to "images/cover-orange.png", "link_url" to "https://www.tunebox.example/promo")
        val image = tap() as NotificationImageActivity
        val picture = image.findViewById<ImageView>(R.id.imageNotification)
        // Waits until the image has been loaded into the view before tapping it.
        idleMainLooperUntil { picture.drawable is BitmapDrawable }
        // Tapping the picture opens the link through a fragment transaction; the transaction is
        // run at once so the WebView's URL can be read.
        picture.performClick()
        image.supportFragmentManager.executePendingTransactions()
        assertEquals("https://www.tunebox.example/promo", loadedUrl(image))

        // A contest message carries only its uniqId; the contest URL in noti:url is built from it.
        push("type" to "new_contest", "uniqId" to "summer-song")
        val contest = shadowOf(tap()).nextStartedActivity
        assertEquals(Uri.parse("https://www.media-app.example/contest/summer-song"), contest.getParcelableExtra<Uri>("noti:url"))
    }

    @Test
    fun progressAfterTheWebScreenClosesIsIgnored() {
        // Destroys the web screen and then fires a progress callback on its WebView; the test
        // passes as long as that callback does not throw.
        val screen = Robolectric.buildActivity(NotificationWebViewActivity::class.java,
                NotificationWebViewActivity.newIntent(mApp, "https://www.tunebox.example/news")).setup()
        val web = screen.get().findViewById<WebView>(R.id.webView)
        screen.destroy()
        web.webChromeClient!!.onProgressChanged(web, 50)
    }

    @Test
    fun logoutSignsOutWithoutANotificationAndOtherTypesOpenHome() {
        // Sets up a signed-in state with a backend-issued access token, so the logout message has
        // a session to end.
        UserLoginManager(mApp).apply {
            isLogin = true
            accessToken = signIn("seed-facebook-krit").access
        }
        push("type" to "logout")
        assertFalse(UserLoginManager(mApp).isLogin())
        // A logout message posts no notification.
        assertEquals(0, mNotifications.allNotifications.size)

        // A type with no screen of its own posts nothing and instead starts MainActivity from the
        // application context, exactly once.
        push("type" to "survey")
        assertEquals(0, mNotifications.allNotifications.size)
        val home = shadowOf(mApp).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertNull(shadowOf(mApp).nextStartedActivity)
    }
}

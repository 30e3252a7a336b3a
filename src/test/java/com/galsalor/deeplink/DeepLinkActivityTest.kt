/*
 * Opens DeepLinkActivity with VIEW intents and checks where each link leads: a contest, a video,
 * the terms page shown in place, or the home screen for a link it cannot resolve. The user is
 * signed in first by writing a token from signIn into UserLoginManager. The open() helper returns
 * both the link activity and the first activity it starts.
 */
package com.galsalor.deeplink

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.galsalor.BackendRule
import com.galsalor.MainActivity
import com.galsalor.R
import com.galsalor.contest.ContestActivity
import com.galsalor.idleMainLooperUntil
import com.galsalor.login.UserLoginManager
import com.galsalor.model.Contest
import com.galsalor.model.Video
import com.galsalor.signIn
import com.galsalor.view.ViewVideoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeepLinkActivityTest {

    @get:Rule
    val backend = BackendRule()

    /** Opens the link as the system does (VIEW with the link as data); the screen it starts. */
    private fun open(link: String): Pair<Activity, Intent> {
        val activity = Robolectric.buildActivity(DeepLinkActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        var started: Intent? = null
        // The start can come after a load finishes, so the queue is polled inside the looper wait
        // rather than read once.
        idleMainLooperUntil { started = shadowOf(activity).nextStartedActivity; started != null }
        return activity to started!!
    }

    @Test
    fun linksOpenTheContestTheVideoOrTheTermsAndUnknownOnesGoHome() {
        UserLoginManager(RuntimeEnvironment.getApplication()).apply {
            isLogin = true
            accessToken = signIn("seed-facebook-mali").access
        }

        val (contestLink, contest) = open("galsalor://contest/summer-song")
        assertEquals(ContestActivity::class.java.name, contest.component!!.className)
        assertEquals("summer-song", contest.getParcelableExtra<Contest>(ContestActivity.BUNDLE_KEY_CONTEST)!!.slug)
        // The contest screen is flagged as opened from a link, and the link activity finishes
        // itself.
        assertTrue(ContestActivity.isFromDeeplink)
        assertTrue(contestLink.isFinishing)
        // The web form of the same link resolves to the same contest.
        assertEquals("summer-song", open("https://www.media-app.example/contest/summer-song").second
                .getParcelableExtra<Contest>(ContestActivity.BUNDLE_KEY_CONTEST)!!.slug)
        val contestScreen = Robolectric.buildActivity(ContestActivity::class.java, contest).setup().get()
        // Opened from a link, pressing back on the contest screen starts MainActivity.
        contestScreen.onBackPressed()
        assertEquals(MainActivity::class.java.name, shadowOf(contestScreen).nextStartedActivity.component!!.className)

        val (_, video) = open("https://www.media-app.example/video/v-ploy-summer")
        assertEquals(ViewVideoActivity::class.java.name, video.component!!.className)
        // The video screen receives a list that holds only the linked video.
        assertEquals(listOf("v-ploy-summer"),
                video.getParcelableArrayListExtra<Video>(ViewVideoActivity.BUNDLE_VIDEO_LIST)!!.map { it.slug })
        assertTrue(ViewVideoActivity.isFromDeeplink)

        // The terms link starts no activity. The link activity loads the page into its own WebView
        // and stays open, so it is built directly rather than through open().
        val terms = Robolectric.buildActivity(DeepLinkActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse("galsalor://terms-conditions"))).setup().get()
        assertEquals("https://www.tunebox.example/terms-conditions",
                shadowOf(terms.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertTrue(!terms.isFinishing)

        // An unknown video slug goes home with a toast, and the link activity finishes.
        val (unknownVideo, home) = open("galsalor://video/no-such-video")
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertEquals("Not found this video in TuneBox", ShadowToast.getTextOfLatestToast())
        assertTrue(unknownVideo.isFinishing)
        // A path with no slug, or with a section that is not handled, also goes home.
        for (link in listOf("about", "contest", "video")) {
            assertEquals(MainActivity::class.java.name, open("https://www.media-app.example/$link").second.component!!.className)
        }
    }
}

/*
 * Covers the notifications tab of MainActivity end to end, using the fake backend.
 * notificationTab() clears the tutorial flags, starts MainActivity, switches the bottom navigation
 * to index 2, and returns the NotificationFragment's view. Before a tab is opened, the backend
 * state is set up through signIn, follow, signInApp and the store. The tests then wait on the main
 * looper and check several cases: each row's texts, image and click target, the empty, signed-out
 * and offline layouts, leaving the tab while the feed request is pending, and follower rows that
 * are bound again after scrolling.
 */
package com.galsalor.home.notification

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import backend.Backend
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.galsalor.BackendRule
import com.galsalor.MainActivity
import com.galsalor.R
import com.galsalor.contest.ContestActivity
import com.galsalor.follow
import com.galsalor.idleMainLooperUntil
import com.galsalor.login.UserLoginManager
import com.galsalor.model.Contest
import com.galsalor.model.Video
import com.galsalor.signIn
import com.galsalor.signInApp
import com.galsalor.tutorial.TutorialFirstTimeManager
import com.galsalor.user.UserActivity
import com.galsalor.user.UserLoginFragment
import com.galsalor.view.ViewVideoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationFragmentTest {

    @get:Rule
    val backend = BackendRule()

    private val mApp = RuntimeEnvironment.getApplication()

    /** MainActivity on its third tab, the notifications. */
    private fun notificationTab(): Pair<MainActivity, View> {
        // Both flags are cleared before the activity starts, so neither first-time state applies
        // to this launch.
        TutorialFirstTimeManager(mApp).apply {
            setFirstTime(false)
            setFirstRecord(false)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<AHBottomNavigation>(R.id.bottomNavigation).setCurrentItem(2)
        // setCurrentItem only queues the fragment transaction. Running it now attaches
        // NotificationFragment and creates its view before single looks for it.
        activity.supportFragmentManager.executePendingTransactions()
        // single fails if no NotificationFragment is attached, or more than one.
        return activity to activity.supportFragmentManager.fragments.single { it is NotificationFragment }.view!!
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun theListShowsEachNotificationAndATapOpensIt() {
        // Mali follows Krit; Krit follows Ploy in the seed; of the open contests only summer-song
        Backend.store.contest("duet-song").expire = 0
        val mali = signIn("seed-facebook-mali").access
        // This follow becomes the new_follower entry at the top of the feed of the account signed
        // in on the next line.
        follow(mali, "u-krit")
        signInApp("seed-facebook-krit")

        val (activity, tab) = notificationTab()
        val list = tab.findViewById<RecyclerView>(R.id.recyclerViewNotification)
        // The four rows are the new follower, two followed videos and the one open contest.
        idleMainLooperUntil { list.childCount == 4 }
        val rows = (0 until 4).map { list.getChildAt(it) }
        assertEquals(listOf("Mali started following you", "GalsaLor: a new video in Summer Song Contest",
                "GalsaLor: a new video in #cover", "GalsaLor opens a new contest: Summer Song Contest"),
                rows.map { it.text(R.id.textNotiDetail) })
        assertEquals(listOf("New follower", "New video", "New video", "Contest"), rows.map { it.text(R.id.textNotiType) })
        // Times are shown relative to now: the fresh follow reads as a moment ago, while the
        // seeded entries read as days or weeks.
        assertEquals(listOf(mApp.getString(R.string.msg_comment_moment), mApp.getString(R.string.msg_comment_day, "5"),
                mApp.getString(R.string.msg_comment_week, "1"), mApp.getString(R.string.msg_comment_week, "1")),
                rows.map { it.text(R.id.textTimeNoti) })
        // Every row except the follower row must end up with a loaded bitmap in imgNoti.
        idleMainLooperUntil { rows.drop(1).all { it.findViewById<ImageView>(R.id.imgNoti).drawable is BitmapDrawable } }

        val opened = shadowOf(activity)
        rows[0].performClick()
        // The follower row's intent is read at once, but the video and contest rows are each
        // followed by a wait until some activity has been started.
        assertEquals("u-mali", opened.nextStartedActivity.getStringExtra(UserActivity.BUNDLE_USER_ID))
        rows[1].performClick()
        idleMainLooperUntil { opened.peekNextStartedActivity() != null }
        val video = opened.nextStartedActivity
        assertEquals(ViewVideoActivity::class.java.name, video.component!!.className)
        assertEquals("v-ploy-summer", video.getParcelableArrayListExtra<Video>(ViewVideoActivity.BUNDLE_VIDEO_LIST)!!.single().slug)
        rows[3].performClick()
        idleMainLooperUntil { opened.peekNextStartedActivity() != null }
        assertEquals("summer-song", opened.nextStartedActivity.getParcelableExtra<Contest>(ContestActivity.BUNDLE_KEY_CONTEST)!!.slug)
    }

    @Test
    fun emptySignedOutAndOfflineLayouts() {
        // the seed's open contests have ended: nothing to notify
        Backend.store.contest("summer-song").expire = 0
        Backend.store.contest("duet-song").expire = 0
        signInApp("facebook-token-of-nok")
        val (_, empty) = notificationTab()
        idleMainLooperUntil { empty.findViewById<View>(R.id.layoutNoNoti).visibility == View.VISIBLE }
        assertEquals(View.GONE, empty.findViewById<View>(R.id.recyclerViewNotification).visibility)

        // A tab opened after logout shows the login container holding UserLoginFragment, not the
        // list.
        UserLoginManager(mApp).userLogout()
        val (signedOut, login) = notificationTab()
        idleMainLooperUntil { login.findViewById<View>(R.id.containerLogin).visibility == View.VISIBLE }
        assertTrue(signedOut.supportFragmentManager.findFragmentById(R.id.containerLogin) is UserLoginFragment)

        val connectivity = mApp.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The current network is saved so it can be restored later in the test.
        val online = connectivity.activeNetworkInfo
        val network = shadowOf(connectivity)
        // A null active network makes the next tab start in its offline layout.
        network.setActiveNetworkInfo(null)
        val (_, offline) = notificationTab()
        assertEquals(View.VISIBLE, offline.findViewById<View>(R.id.layoutOffline).visibility)
        assertEquals(View.GONE, offline.findViewById<View>(R.id.layoutOnline).visibility)
        assertEquals(mApp.getString(R.string.try_again), offline.text(R.id.textTryAgain))
        val spinner = offline.findViewById<SwipeRefreshLayout>(R.id.refreshLayoutNoti)
        // While still offline, try again leaves the spinner off. After the network is restored,
        // the same tap switches to the online layout.
        offline.findViewById<View>(R.id.textTryAgain).performClick()
        assertFalse(spinner.isRefreshing)
        network.setActiveNetworkInfo(online)
        offline.findViewById<View>(R.id.textTryAgain).performClick()
        assertEquals(View.VISIBLE, offline.findViewById<View>(R.id.layoutOnline).visibility)
        // signed out, the feed fails: the spinner stops
        idleMainLooperUntil { !spinner.isRefreshing }
    }

    @Test
    fun leavingTheTabBeforeTheFeedComesIsSafe() {
        signInApp("seed-facebook-krit")
        val (activity, _) = notificationTab()
        activity.findViewById<AHBottomNavigation>(R.id.bottomNavigation).setCurrentItem(0)
        activity.supportFragmentManager.executePendingTransactions()
        assertTrue(activity.supportFragmentManager.fragments.none { it is NotificationFragment })
        // The real sleep gives the feed answer time to arrive after the fragment has gone, and
        // idle then delivers it. The test passes as long as nothing throws.
        Thread.sleep(1000)
        shadowOf(activity.mainLooper).idle()
    }

    @Test
    fun aFollowerRowScrolledBackShowsNoCover() {
        (1..8).forEach { follow(signIn("facebook-token-of-fan$it").access, "u-krit") }
        signInApp("seed-facebook-krit")
        val list = notificationTab().second.findViewById<RecyclerView>(R.id.recyclerViewNotification)
        idleMainLooperUntil { list.adapter?.itemCount == 12 }
        // down to the covers and back up: the follower rows are bound again to views that showed one
        list.scrollBy(0, 10000)
        shadowOf(list.context.mainLooper).idle()
        list.scrollBy(0, -10000)
        shadowOf(list.context.mainLooper).idle()
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // Every visible row must be a follower row with no drawable, so a cover left over from an
        // earlier binding fails the check.
        assertTrue(rows.all { it.text(R.id.textNotiType) == "New follower" && it.findViewById<ImageView>(R.id.imgNoti).drawable == null })
    }
}

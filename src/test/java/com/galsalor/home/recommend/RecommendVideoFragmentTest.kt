/*
 * Tests the home feed of recommended videos in MainActivity against the fake backend. home()
 * starts the activity and waits until the feed adapter has items and rows are laid out. The tests
 * then read the first row's texts, scroll and fling page by page, go offline and refresh, and
 * press the shake, follow, share, more and navigation controls. Afterwards they check both the
 * views and the backend store. The @Before step clears the first-time flag for every test, and
 * some tests add videos or change seeded ones before the activity starts.
 */
package com.galsalor.home.recommend

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.DialogFragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import backend.Backend
import backend.Video as StoredVideo
import com.galsalor.BackendRule
import com.galsalor.MainActivity
import com.galsalor.R
import com.galsalor.contest.ContestActivity
import com.galsalor.hashtag.HashtagActivity
import com.galsalor.idleMainLooperUntil
import com.galsalor.login.UserLoginManager
import com.galsalor.model.Contest
import com.galsalor.model.Hashtags
import com.galsalor.signInApp
import com.galsalor.tutorial.TutorialFirstTimeManager
import com.galsalor.user.UserActivity
import com.galsalor.user.temp.TempUserManager
import com.galsalor.utils.TextUtils
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecommendVideoFragmentTest {

    @get:Rule
    val backend = BackendRule()

    private val mApp = RuntimeEnvironment.getApplication()

    @Before
    fun tutorialDone() = TutorialFirstTimeManager(mApp).setFirstTime(false)

    private fun home(): Pair<MainActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewVideo)
        // Both conditions are needed: adapter items alone do not mean views are laid out, and
        // firstRow needs a view holder at position 0.
        idleMainLooperUntil { (list.adapter?.itemCount ?: 0) > 0 && list.childCount > 0 }
        return activity to list
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * findViewHolderForAdapterPosition returns null for a position that has no laid-out view, so
     * this only works while the first row is on screen.
     */
    private fun firstRow(list: RecyclerView) = list.findViewHolderForAdapterPosition(0)!!.itemView

    private fun video(slug: String) = Backend.store.videos.first { it.slug == slug }

    /**
     * Builds the follower line the row should show, formatting the count with TextUtils the same
     * way the row does.
     */
    private fun followers(count: Int) = mApp.getString(R.string.msg_follower_number, TextUtils().convertNumberToString(count))

    @Test
    fun signedOutFeedShowsTheRowsAndLoadsPageAfterPage() {
        val now = System.currentTimeMillis()
        // These are 25 extra videos without a status, dated 50 to 74 days back. With newest first
        // they come after the seed videos, so Old 24, at 74 days, ends up as the last row.
        repeat(25) {
            Backend.store.videos.add(StoredVideo("v-old-$it", "u-krit", null, listOf("cover"), "Old $it",
                    "images/cover-purple.png", "videos/old.mp4", "videos/old-teaser.mp4", null, null, null, 0, 0, 0, 0)
                    .apply { date = now - (50L + it) * 24 * 3600 * 1000 })
        }
        video("v-mali-summer").comments = 4
        val (_, list) = home()
        // Even a signed-out start leaves a temporary user's access token stored.
        assertTrue(TempUserManager(mApp).accessToken.isNotEmpty())

        val row = firstRow(list)
        // The comment count and the follower line fill in after the row first binds, so the test
        // waits for both before reading any text.
        idleMainLooperUntil { row.text(R.id.videoComment) == "4" && row.text(R.id.textUserFollowers).isNotEmpty() }
        assertEquals("Summer dance", row.text(R.id.textCaption))
        assertEquals("Mali", row.text(R.id.textUsername))
        assertEquals("3", row.text(R.id.textVideoShakes))
        assertEquals("0", row.text(R.id.videoShare))
        assertEquals(followers(Backend.store.follows.count { it.user == "u-mali" }), row.text(R.id.textUserFollowers))
        val chips = row.findViewById<RecyclerView>(R.id.recyclerViewhashtag)
        assertEquals(Backend.store.hashtag("contest").hashtag, chips.getChildAt(0).findViewById<TextView>(R.id.textHashtag).text)

        // a swipe snaps to the next video; each load on the way skips the videos already loaded
        val published = Backend.store.videos.count { (it.status ?: "PUBLISH") == "PUBLISH" }
        val manager = list.layoutManager as LinearLayoutManager
        for (position in 1 until published) {
            // Each step is a quarter-height drag and then a fling. The wait passes only when the
            // list settles exactly on the next position.
            list.scrollBy(0, list.height / 4)
            list.fling(0, 3000)
            idleMainLooperUntil { manager.findFirstCompletelyVisibleItemPosition() == position }
        }
        // Every published video appears once, so no page added duplicates or skipped any video.
        assertEquals(published, list.adapter!!.itemCount)
        assertEquals("Old 24", list.findViewHolderForAdapterPosition(published - 1)!!.itemView.text(R.id.textCaption))
        // a fling past the last video stays on it
        list.fling(0, 3000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(published - 1, manager.findFirstCompletelyVisibleItemPosition())
    }

    @Test
    fun anEmptyFeedShowsNoRowAndTakesAFling() {
        // With no videos, the wait is only for the adapter to be set, and a fling over zero items
        // must not throw.
        Backend.store.videos.clear()
        val list = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.recyclerViewVideo)
        idleMainLooperUntil { list.adapter != null }
        list.fling(0, 3000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun aFeedFailureComingAfterTheHomeWasClosedIsNoCrash() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleMainLooperUntil { home.get().supportFragmentManager.fragments.any { it is RecommendVideoFragment } }
        val feed = home.get().supportFragmentManager.fragments.filterIsInstance<RecommendVideoFragment>().single()
        // After destroy the fragment has no view, so a failure delivered afterwards must not touch
        // views. The test passes as long as nothing throws.
        home.pause().stop().destroy()
        assertNull(feed.view)
        // The error carries a 500 response with an empty body.
        feed.onRecommendLoadFailure(FuelError(IOException("HTTP Exception 500"), Response(500, ByteArray(0))))
    }

    @Test
    fun offlineShowsTryAgainAndPullToRefreshReloads() {
        signInApp("seed-facebook-krit")
        val connectivity = shadowOf(mApp.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // A null active network at startup shows the offline layout and hides the list.
        connectivity.setActiveNetworkInfo(null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewVideo)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutOffline).visibility)
        assertEquals(View.GONE, list.visibility)

        // A connected Wi-Fi network is set, so the next try again finds the device online.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        activity.findViewById<View>(R.id.textTryAgain).performClick()
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        // Try again shows the refresh spinner at once, and it must be off again once the rows have
        // arrived.
        assertTrue(refresh.isRefreshing)
        idleMainLooperUntil { (list.adapter?.itemCount ?: 0) > 0 && list.childCount > 0 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutOffline).visibility)
        assertEquals("Summer dance", firstRow(list).text(R.id.textCaption))
        assertFalse(refresh.isRefreshing)

        // Dating this video now makes it the newest, so after the refresh it must be the first
        // row.
        video("v-ploy-cover").date = System.currentTimeMillis()
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idleMainLooperUntil { list.childCount > 0 && firstRow(list).text(R.id.textCaption) == "A cover for fun" }
    }

    @Test
    fun signedOutShakeAndFollowAskToSignIn() {
        val (activity, list) = home()
        // Signed out, the shake and follow buttons both open the popup_login dialog, with case 3
        // for shake and 2 for follow in its arguments.
        firstRow(list).findViewById<View>(R.id.buttonShake).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        val shakePopup = activity.supportFragmentManager.findFragmentByTag("popup_login")!!
        assertEquals(3, shakePopup.arguments!!.getInt("login_popup:case"))
        (shakePopup as DialogFragment).dismissAllowingStateLoss()
        activity.supportFragmentManager.executePendingTransactions()

        firstRow(list).findViewById<View>(R.id.buttonFollowUser).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        assertEquals(2, activity.supportFragmentManager.findFragmentByTag("popup_login")!!.arguments!!.getInt("login_popup:case"))
    }

    @Test
    fun shakeSpendsCoinsAndWithTooFewAsksForMore() {
        // the configs a first start keeps, which the feed reads when it opens
        home()
        val manager = UserLoginManager(mApp)
        signInApp("facebook-token-of-shaker")
        val (activity, list) = home()
        val row = firstRow(list)

        row.findViewById<View>(R.id.buttonShake).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // The row and the store both go from the seeded 3 to 103, so one shake adds 100 to the
        // video.
        idleMainLooperUntil { row.text(R.id.textVideoShakes) == "103" }
        assertEquals(103, video("v-mali-summer").shakes)
        val coins = Backend.store.users.first { it.facebook == "facebook-token-of-shaker" }.coins
        // After the shake the account holds fewer than 10 coins, and the app's stored coin count
        // matches the backend.
        assertTrue(coins < 10)
        assertEquals(coins, manager.currentCoins)

        // With too few coins left, a second shake opens popup_coin, and the count stays at 103.
        row.findViewById<View>(R.id.buttonShake).performClick()
        idleMainLooperUntil { activity.supportFragmentManager.findFragmentByTag("popup_coin") != null }
        assertEquals(103, video("v-mali-summer").shakes)
    }

    @Test
    fun shareCarriesTheLinkCountsAndClaimsTheDailyShareOnce() {
        signInApp("facebook-token-of-sharer")
        val (activity, list) = home()
        // The expected text is the share message, then the contest hashtag from TextUtils, then
        // the video link, in that order.
        val text = mApp.getString(R.string.msg_share_content) + TextUtils().contestHashtag(Backend.store.contest("summer-song").title) +
                " https://www.videoapp.example/video/v-mali-summer"
        // Each round sends RESULT_OK back from the chooser, which must add one share to the stored
        // video. Only the first round opens achievementPopup, with case 4.
        for (shares in 1..2) {
            firstRow(list).findViewById<View>(R.id.videoShare).performClick()
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals(text, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
            idleMainLooperUntil { video("v-mali-summer").shares == shares }
            if (shares == 1) {
                idleMainLooperUntil { activity.supportFragmentManager.findFragmentByTag("achievementPopup") != null }
                val popup = activity.supportFragmentManager.findFragmentByTag("achievementPopup") as DialogFragment
                assertEquals(4, popup.arguments!!.getInt("achievement_popup:case"))
                popup.dismissAllowingStateLoss()
            }
        }
        // After the real sleep and idle, no achievement popup has come for the second share, so
        // the daily share is claimed only once.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("achievementPopup"))
    }

    @Test
    fun followHidesTheButtonAndCountsTheFollower() {
        signInApp("facebook-token-of-fan")
        val (_, list) = home()
        val row = firstRow(list)
        // Counted before the tap, so the expected follower line afterwards is one higher.
        val before = Backend.store.follows.count { it.user == "u-mali" }
        idleMainLooperUntil { row.text(R.id.textUserFollowers).isNotEmpty() }
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.buttonFollowUser).visibility)

        row.findViewById<View>(R.id.buttonFollowUser).performClick()
        // The button hides once the follow is done, and then both the text and the store show
        // before + 1.
        idleMainLooperUntil { row.findViewById<View>(R.id.buttonFollowUser).visibility == View.GONE }
        assertEquals(followers(before + 1), row.text(R.id.textUserFollowers))
        assertEquals(before + 1, Backend.store.follows.count { it.user == "u-mali" })
    }

    @Test
    fun aRowOpensTheProfileTheContestAndTheHashtag() {
        val (activity, list) = home()
        val row = firstRow(list)
        val started = shadowOf(activity)

        row.findViewById<View>(R.id.profileLayout).performClick()
        val profile = started.nextStartedActivity
        assertEquals(UserActivity::class.java.name, profile.component!!.className)
        assertEquals("u-mali", profile.getStringExtra(UserActivity.BUNDLE_USER_ID))

        // a left swipe on the row: the touch, the drag drawn, the release
        val time = SystemClock.uptimeMillis()
        // Every event uses the same time and y of 200, and only x changes, moving from 300 to 100,
        // which is 200 px to the left.
        fun touch(action: Int, x: Float) = list.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 200f, 0))
        touch(MotionEvent.ACTION_DOWN, 300f)
        touch(MotionEvent.ACTION_MOVE, 250f)
        touch(MotionEvent.ACTION_MOVE, 100f)
        // The list is drawn between the last move and the release, so drawing during the drag runs
        // before the release is handled.
        list.draw(Canvas(Bitmap.createBitmap(list.width, list.height, Bitmap.Config.ARGB_8888)))
        touch(MotionEvent.ACTION_UP, 100f)
        // The swipe opens the same profile as the profile tap.
        assertEquals("u-mali", started.nextStartedActivity.getStringExtra(UserActivity.BUNDLE_USER_ID))

        row.findViewById<View>(R.id.textVideoContest).performClick()
        // Unlike the profile and hashtag taps, whose intents are read at once, the contest tap is
        // followed by a wait for the activity to start.
        idleMainLooperUntil { started.peekNextStartedActivity() != null }
        val contest = started.nextStartedActivity
        assertEquals(ContestActivity::class.java.name, contest.component!!.className)
        assertEquals("summer-song", contest.getParcelableExtra<Contest>(ContestActivity.BUNDLE_KEY_CONTEST)!!.slug)

        row.findViewById<RecyclerView>(R.id.recyclerViewhashtag).getChildAt(0).performClick()
        val hashtag = started.nextStartedActivity
        assertEquals(HashtagActivity::class.java.name, hashtag.component!!.className)
        assertEquals("contest", hashtag.getParcelableExtra<Hashtags>(HashtagActivity.BUNDLE_KEY_HASHTAG)!!.slug)
    }

    /**
     * Returns the last BottomSheetDialog still showing, or null once none is showing.
     */
    private fun sheet() = ShadowDialog.getShownDialogs().lastOrNull { it is BottomSheetDialog && it.isShowing }

    /**
     * The block dialog is found by its confirm button, not by its class.
     */
    private fun blockDialog() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.buttonConfirmBlock) != null }

    @Test
    fun reportThanksOffersTheBlockAndDropsTheVideo() {
        signInApp("facebook-token-of-reporter")
        val (activity, list) = home()
        // The count is taken before the report so the test can check that the reported video
        // leaves the list.
        val count = list.adapter!!.itemCount
        firstRow(list).findViewById<View>(R.id.buttonMore).performClick()
        idleMainLooperUntil { sheet() != null }
        val reasons = sheet()!!.findViewById<RecyclerView>(R.id.recyclerViewReportVideo)!!
        // Five report reasons are listed, and the one at child position 2 is picked.
        idleMainLooperUntil { reasons.childCount == 5 }
        assertEquals("Hateful or abusive content", reasons.getChildAt(2).findViewById<TextView>(R.id.textReport).text)

        reasons.getChildAt(2).findViewById<View>(R.id.textReport).performClick()
        idleMainLooperUntil { sheet() == null && blockDialog() != null }
        // Picking child position 2 stores a report with index 3.
        assertEquals(3, Backend.store.reports.single().index)
        assertEquals(mApp.getString(R.string.msg_thanks_report), activity.window.decorView.findViewById<TextView>(R.id.snackbar_text).text.toString())
        assertEquals(count - 1, list.adapter!!.itemCount)

        // Confirming closes the dialog and stores a block from the reporter's account against
        // u-mali, the author of the reported video.
        blockDialog()!!.findViewById<Button>(R.id.buttonConfirmBlock).performClick()
        idleMainLooperUntil { blockDialog() == null }
        // the block list (users/block) answers from these blocks, as BlockDialogTest shows
        assertTrue(Backend.store.isBlocked(Backend.store.users.first { it.facebook == "facebook-token-of-reporter" }.id, "u-mali"))
    }
}

/*
 * Exercises the full-screen video pager in Robolectric against the test backend. The tutorial is
 * marked done before each test. open builds ViewVideoActivity from the videos, the start position
 * and the contest flag through newIntent, then waits until the row at that position has a view
 * holder. The tests cover opening and leaving, replacing the player when a row is snapped to
 * again, sharing and reporting a video, binding a row again to a contest video, and a contest that
 * fails to load.
 */
package com.galsalor.view

import android.content.Intent
import android.os.Looper
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import backend.Backend
import com.galsalor.BackendRule
import com.galsalor.R
import com.galsalor.idleMainLooperUntil
import com.galsalor.login.UserLoginManager
import com.galsalor.model.Video
import com.galsalor.recommendedVideos
import com.galsalor.signIn
import com.galsalor.signInApp
import com.galsalor.tutorial.TutorialFirstTimeManager
import com.galsalor.utils.TextUtils
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ViewVideoActivityTest {

    @get:Rule
    val backend = BackendRule()

    private val mApp = RuntimeEnvironment.getApplication()

    @Before
    fun tutorialDone() = TutorialFirstTimeManager(mApp).setFirstTime(false)

    private fun open(videos: ArrayList<Video>, position: Int, isContest: Boolean): Pair<ViewVideoActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(ViewVideoActivity::class.java,
                ViewVideoActivity.newIntent(mApp, videos, position, isContest)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The wait ensures the list has scrolled to the start position and bound that row before a
        // test reads it.
        idleMainLooperUntil { list.findViewHolderForAdapterPosition(position) != null }
        return activity to list
    }

    @Test
    fun opensAtTheGivenVideoAndCloseOrBackLeaves() {
        val videos = recommendedVideos(signIn("facebook-token-of-viewer").access)
        val (activity, list) = open(videos, 2, true)
        assertEquals(2, (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        val row = list.findViewHolderForAdapterPosition(2)!!.itemView
        assertEquals(videos[2].caption, row.findViewById<TextView>(R.id.textCaption).text.toString())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.buttonClose).visibility)
        // a comment closed for a row that is not laid out
        activity.onCloseComment(4, 0)
        // snapping to the row again gives it a new player and releases the old one
        val first = row.findViewById<PlayerView>(R.id.playerView).player
        activity.fragment.snapView(2)
        assertNotSame(first, row.findViewById<PlayerView>(R.id.playerView).player)
        // The playback state is read by reflection from SimpleExoPlayer's mPlaybackState field,
        // and the old player must be at Player.STATE_IDLE.
        assertEquals(Player.STATE_IDLE, SimpleExoPlayer::class.java.getDeclaredField("mPlaybackState").apply { isAccessible = true }.getInt(first))

        row.findViewById<View>(R.id.buttonClose).performClick()
        assertTrue(activity.isFinishing)
        // A second activity, opened at position 0 without the contest flag, checks that back also
        // leaves.
        val (again, _) = open(videos, 0, false)
        again.onBackPressed()
        assertTrue(again.isFinishing)
    }

    @Test
    fun aHashtagVideoOpenedAsFromAProfileSharesAndReportsWithTheBlockOffer() {
        val token = signIn("facebook-token-of-profile-viewer").access
        // The same token is stored through UserLoginManager, so the actions below run as this
        // signed-in user.
        UserLoginManager(mApp).apply {
            isLogin = true
            accessToken = token
        }
        // Only videos without a contest, so the share text's hashtag comes from the video's own
        // first hashtag.
        val videos = ArrayList(recommendedVideos(token).filter { it.contest == null })
        val count = videos.size
        // the last one, so that no row takes its place
        val last = count - 1
        val (activity, list) = open(videos, last, true)
        val row = list.findViewHolderForAdapterPosition(last)!!.itemView

        row.findViewById<View>(R.id.videoShare).performClick()
        // The share intent is wrapped in a chooser, and the text sits in the inner EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // The share text is built from three parts: the share message, then the first hashtag as
        // contestHashtag writes it, then the video page link ending with the slug.
        assertEquals(mApp.getString(R.string.msg_share_content) + TextUtils().contestHashtag(videos[last].hashtags!![0].hashtag) +
                " https://www.videoapp.example/video/" + videos[last].slug,
                chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        val reported = videos[last].slug
        row.findViewById<View>(R.id.buttonMore).performClick()
        // The more button opens a bottom sheet of report reasons; its list fills only later, hence
        // the second wait.
        idleMainLooperUntil { ShadowDialog.getShownDialogs().any { it is BottomSheetDialog && it.isShowing } }
        val reasons = ShadowDialog.getShownDialogs().last { it is BottomSheetDialog }.findViewById<RecyclerView>(R.id.recyclerViewReportVideo)!!
        idleMainLooperUntil { reasons.childCount > 0 }
        reasons.getChildAt(0).findViewById<View>(R.id.textReport).performClick()
        // Picking the first reason leads to a dialog with a block button, and by then the report
        // is expected to be stored.
        idleMainLooperUntil { ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.buttonConfirmBlock) != null } }
        // Exactly one report is in the backend store, and it is for the reported video.
        assertEquals(reported, Backend.store.reports.single().videoSlug)
        // The reported video leaves both the adapter and the fragment's list.
        assertEquals(count - 1, list.adapter!!.itemCount)
        assertTrue(activity.fragment.mVideoList.none { it.slug == reported })
        // the list snaps to that place again a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertEquals(count - 1, list.adapter!!.itemCount)
    }

    @Test
    fun aRowBoundAgainToAContestVideoShowsItsTitle() {
        val videos = recommendedVideos(signIn("facebook-token-of-viewer").access)
        val (activity, list) = open(videos, 0, true)
        val holder = list.findViewHolderForAdapterPosition(0) as PlayerAdapter.ViewHolder
        // Binds first to a video without a contest, then to one with a contest, so the title has
        // to appear on a holder that was last bound without one.
        activity.fragment.mAdapter!!.onBindViewHolder(holder, videos.indexOfFirst { it.contest == null })
        activity.fragment.mAdapter!!.onBindViewHolder(holder, videos.indexOfFirst { it.contest != null })
        // Measured by hand because the row is not laid out again after the rebinds.
        val title = holder.itemView.findViewById<TextView>(R.id.textVideoContest).apply { measure(0, 0) }
        assertTrue(title.measuredHeight > 0)
    }

    @Test
    fun aContestThatFailsToLoadIsNotAskedForAgain() {
        // A single contest video, fetched for a user signed in through the app.
        val videos = ArrayList(recommendedVideos(signInApp("facebook-token-of-contest-fan")).filter { it.contest != null }.take(1))
        // Removing its contest from the backend store makes loading that contest fail when the
        // title is clicked.
        Backend.store.contests.removeAll { it.slug == videos[0].contest!!.slug }
        val (_, list) = open(videos, 0, true)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.textVideoContest).performClick()
        // the temp users made in a second, by then and after another one
        val made = {
            repeat(10) {
                // Sleeps in real time between idles so that answers produced off the main thread
                // can arrive.
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idle()
            }
            Backend.store.users.count { it.temp }
        }
        // Two runs of made, about a second apart, must count the same temp users; equal counts
        // show the failed contest was not requested again.
        assertEquals(made(), made())
    }
}

/*
 * Tests the comment sheet that opens over MainActivity's feed, against the backend from
 * BackendRule. It covers reading, paging comments and replies, posting with its sign-in gate and
 * whitespace cleanup, the once-a-day reward, replying, load failure, profile links and closing.
 * post() seeds comments through the app's own presenters as a named seed account. signInAs()
 * writes the app's stored login, and open() builds a new MainActivity each time and waits for the
 * first page. Because open() replaces mActivity, list() and row() always read the newest activity.
 * Rows are looked up by adapter position after scrolling, since only laid-out rows have holders.
 */
package com.galsalor.comment

import android.content.Context
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import backend.Backend
import com.galsalor.BackendRule
import com.galsalor.MainActivity
import com.galsalor.R
import com.galsalor.comment.listener.PostCommentListener
import com.galsalor.comment.listener.PostReplyListener
import com.galsalor.comment.presenter.PostCommentPresenter
import com.galsalor.comment.presenter.PostReplyPresenter
import com.galsalor.idleMainLooperUntil
import com.galsalor.login.UserLoginManager
import com.galsalor.model.CommentResponse
import com.galsalor.signIn
import com.galsalor.tutorial.TutorialFirstTimeManager
import com.galsalor.user.UserActivity
import com.github.kittinunf.fuel.core.FuelError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputMethodManager

/** The comment jobs, through the feed's first video (the seed's newest, Mali's) in MainActivity. */
@RunWith(RobolectricTestRunner::class)
class VideoCommentFragmentTest {

    @get:Rule
    val backend = BackendRule()

    private val mApp = RuntimeEnvironment.getApplication()
    /**
     * Slug of the feed's first video. post() comments on it, and aCountThatFailsToLoadSaysSo
     * deletes it from the backend store.
     */
    private val mVideo = "v-mali-summer"
    /**
     * Set by open() and by aCountThatFailsToLoadSaysSo. list() and row() read it.
     */
    private lateinit var mActivity: MainActivity

    /** Posts through the app's presenters, as this account; the new comment's slug. */
    private fun post(facebook: String, text: String, replyTo: String? = null): String {
        var slug: String? = null
        // A single object implements both listeners, so plain comments and replies record the new
        // slug the same way.
        val listener = object : PostCommentListener, PostReplyListener {
            override fun onPostCommentSuccess(response: CommentResponse) {
                slug = response.slug
            }

            override fun onPostReplySuccess(response: CommentResponse, positionCommentToReply: Int) {
                slug = response.slug
            }

            // A rejected post throws, so the test fails with its cause instead of waiting on a
            // slug that stays null.
            override fun onPostCommentFailure(error: FuelError) = throw AssertionError("post failed", error)
            override fun onPostReplyFailure(error: FuelError) = throw AssertionError("reply failed", error)
        }
        // Each post signs in anew, so every comment belongs to the account that is passed in.
        val token = signIn(facebook).access
        if (replyTo == null) PostCommentPresenter(listener).postComment(token, mVideo, text)
        else PostReplyPresenter(listener).postReply(token, text, replyTo, 0)
        idleMainLooperUntil { slug != null }
        return slug!!
    }

    /**
     * Fills in the login flag, token, owner id and name. Activities built afterwards start as this
     * user.
     */
    private fun signInAs(facebook: String, id: String, name: String) = UserLoginManager(mApp).apply {
        isLogin = true
        accessToken = signIn(facebook).access
        ownerUserId = id
        profileName = name
    }

    /** Opens the comments from the first feed row's comment button and waits for the first page. */
    private fun open(): View {
        // With first-time off, MainActivity shows the feed rather than the first-run tutorial.
        TutorialFirstTimeManager(mApp).setFirstTime(false)
        mActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val feed = mActivity.findViewById<RecyclerView>(R.id.recyclerViewVideo)
        idleMainLooperUntil { feed.childCount > 0 }
        feed.getChildAt(0).findViewById<View>(R.id.videoComment).performClick()
        // The fragment is found by its "Comment" tag only once its transaction has run, and its
        // view exists only after creation, so the wait checks both.
        idleMainLooperUntil { mActivity.supportFragmentManager.findFragmentByTag("Comment")?.view != null }
        val view = mActivity.supportFragmentManager.findFragmentByTag("Comment")!!.view!!
        // The first wait ends when either the empty-state text or the list is visible. The second
        // ends when the list has rows or the empty state shows. Together they settle both an empty
        // and a non-empty first page.
        idleMainLooperUntil { view.findViewById<TextView>(R.id.textFirstComment).visibility == View.VISIBLE || list().visibility == View.VISIBLE }
        idleMainLooperUntil { list().adapter!!.itemCount > 0 || view.findViewById<View>(R.id.textFirstComment).visibility == View.VISIBLE }
        return view
    }

    private fun list() = mActivity.findViewById<RecyclerView>(R.id.recyclerViewComment)

    /** The row at this position, scrolled into view. */
    private fun row(position: Int): View {
        // Scrolling and then idling lays the row out. findViewHolderForAdapterPosition has no
        // holder for a row that isn't laid out.
        list().scrollToPosition(position)
        shadowOf(mActivity.mainLooper).idle()
        return list().findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun send(view: View, text: String) {
        // Sets the input's text directly and clicks send; no keyboard is involved.
        view.findViewById<TextView>(R.id.inputComment).text = text
        view.findViewById<View>(R.id.sendComment).performClick()
    }

    @Test
    fun readShowsTheCountAndTheFirstTenComments() {
        // The video starts with no comments, so the empty-state text shows.
        assertTrue(open().findViewById<View>(R.id.textFirstComment).isShown)

        (1..10).forEach { post("seed-facebook-krit", "comment $it") }
        // Twelve top-level comments and one reply, to "comment 11", are made. Listing is newest
        // first, so Mali's "thanks all" is row 0 and "comment 11" is row 1.
        val replied = post("seed-facebook-krit", "comment 11")
        post("seed-facebook-mali", "thanks all")
        post("seed-facebook-ploy", "agreed", replied)
        val view = open()

        // 13 = 12 comments + 1 reply. The count includes replies.
        assertEquals("13", text(view, R.id.textCommentQuantity))
        assertFalse(view.findViewById<View>(R.id.textFirstComment).isShown)
        // There are 12 top-level comments, but the first page holds 10.
        assertEquals(10, list().adapter!!.itemCount)
        val owner = row(0)
        assertEquals("thanks all", text(owner, R.id.textComment))
        assertEquals("Mali", text(owner, R.id.profileName))
        assertEquals(mApp.getString(R.string.msg_comment_moment), text(owner, R.id.minuteText))
        assertEquals(mApp.getString(R.string.msg_num_replies, "0"), text(owner, R.id.repliesText))
        // The reply area is hidden on a comment with no replies and shown on "comment 11", which
        // has one.
        assertFalse(owner.findViewById<View>(R.id.layoutReply).isShown)
        assertEquals("comment 11", text(row(1), R.id.textComment))
        assertEquals("Krit", text(row(1), R.id.profileName))
        assertEquals(mApp.getString(R.string.msg_num_replies, "1"), text(row(1), R.id.repliesText))
        assertTrue(row(1).findViewById<View>(R.id.layoutReply).isShown)
        // The "more" link sits on the page's last row, position 9.
        assertTrue(row(9).findViewById<View>(R.id.moreComment).isShown)
    }

    @Test
    fun moreCommentsLoadsTheNextTenUntilAllAreShown() {
        (1..21).forEach { post("seed-facebook-krit", "comment $it") }
        open()

        row(9).findViewById<View>(R.id.moreCommentLayout).performClick()
        idleMainLooperUntil { list().adapter!!.itemCount == 20 }
        assertEquals("comment 12", text(row(9), R.id.textComment))
        assertEquals("comment 11", text(row(10), R.id.textComment))
        // The "more" link moves to the new last row, 19.
        assertFalse(row(9).findViewById<View>(R.id.moreComment).isShown)
        assertTrue(row(19).findViewById<View>(R.id.moreComment).isShown)

        row(19).findViewById<View>(R.id.moreCommentLayout).performClick()
        idleMainLooperUntil { list().adapter!!.itemCount == 21 }
        assertEquals("comment 1", text(row(20), R.id.textComment))
        // The last page adds the single oldest comment. With all 21 shown, no "more" link remains.
        assertFalse(row(20).findViewById<View>(R.id.moreComment).isShown)
    }

    @Test
    fun postNeedsASignInThenPostsClaimsTheDailyRewardOnce() {
        var view = open()
        send(view, "hello")
        // While signed out, sending opens the login popup named after the video's owner, Mali.
        idleMainLooperUntil { mActivity.supportFragmentManager.findFragmentByTag("popup_login") != null }
        assertEquals(mApp.getString(R.string.msg_login_comment, "Mali"),
                text(mActivity.supportFragmentManager.findFragmentByTag("popup_login")!!.view!!, R.id.textPopupRandom))

        signInAs("seed-facebook-krit", "u-krit", "Krit")
        view = open()
        // A blank text posts nothing; the count reaches 1 only from the second send.
        send(view, "   ")
        send(view, "  hello    big   world")
        idleMainLooperUntil { text(view, R.id.textCommentQuantity) == "1" && list().adapter!!.itemCount == 1 }
        // Leading and trailing spaces are trimmed and inner runs are collapsed to one space.
        assertEquals("hello big world", text(row(0), R.id.textComment))
        assertEquals("", text(view, R.id.inputComment))
        // The first comment raises the daily-comment reward popup.
        idleMainLooperUntil { mActivity.supportFragmentManager.findFragmentByTag("achievementPopup") != null }
        val popup = mActivity.supportFragmentManager.findFragmentByTag("achievementPopup") as DialogFragment
        assertEquals(mApp.getString(R.string.msg_achievement_daily_comment), text(popup.view!!, R.id.textHeaderReward))
        popup.dismiss()

        send(view, "again")
        idleMainLooperUntil { text(view, R.id.textCommentQuantity) == "2" }
        // A wall-clock pause lets work off the main thread finish, and idling runs what it posted.
        // So an absent popup here is not just a late one.
        Thread.sleep(500)
        shadowOf(mActivity.mainLooper).idle()
        assertNull(mActivity.supportFragmentManager.findFragmentByTag("achievementPopup"))
        // A fresh open lists both posts, newest first.
        assertEquals(listOf("again", "hello big world"), open().let { (0..1).map { text(row(it), R.id.textComment) } })
    }

    @Test
    fun replyGoesUnderTheCommentAndClosingTheFormCancelsIt() {
        post("seed-facebook-krit", "nice song")
        signInAs("seed-facebook-ploy", "u-ploy", "Ploy")
        val view = open()

        row(0).findViewById<View>(R.id.replyBtn).performClick()
        assertTrue(view.findViewById<View>(R.id.replyForm).isShown)
        assertEquals(mApp.getString(R.string.msg_reply, "Krit"), text(view, R.id.replyToText))
        // Closing the form cancels the reply, so the next send becomes a top-level comment, which
        // makes two rows.
        view.findViewById<View>(R.id.closeReplyBtn).performClick()
        assertFalse(view.findViewById<View>(R.id.replyForm).isShown)

        send(view, "my own")
        idleMainLooperUntil { list().adapter!!.itemCount == 2 }
        row(1).findViewById<View>(R.id.replyBtn).performClick()
        send(view, "thank you")
        // The reply raises "nice song"'s count to 1 but adds no row, since its replies are not
        // expanded. The form closes after sending.
        idleMainLooperUntil { text(row(1), R.id.repliesText) == mApp.getString(R.string.msg_num_replies, "1") }
        assertFalse(view.findViewById<View>(R.id.replyForm).isShown)
        assertEquals(2, list().adapter!!.itemCount)
        // 3 = two comments + one reply.
        idleMainLooperUntil { text(view, R.id.textCommentQuantity) == "3" }
        val reopened = open()
        assertEquals(listOf("my own", "nice song"), (0..1).map { text(row(it), R.id.textComment) })
        // Expanding inserts the reply right after its comment, at position 2.
        row(1).findViewById<View>(R.id.moreRepliesText).performClick()
        idleMainLooperUntil { list().adapter!!.itemCount == 3 }
        assertEquals("thank you", text(row(2), R.id.textComment))
        assertEquals("3", text(reopened, R.id.textCommentQuantity))
    }

    @Test
    fun moreRepliesLoadsTenUnderTheirCommentAndLaterRepliesGoWhereSent() {
        // "second" is newer, so it is row 0 and "first" is row 1. "first" gets eleven replies.
        val first = post("seed-facebook-krit", "first")
        post("seed-facebook-krit", "second")
        (1..11).forEach { post("seed-facebook-mali", "reply $it", first) }
        signInAs("seed-facebook-ploy", "u-ploy", "Ploy")
        val view = open()

        row(1).findViewById<View>(R.id.moreRepliesText).performClick()
        // The first expansion loads ten: 2 comments + 10 replies = 12. These are replies 2 to 11,
        // and the count on row 1 now reads the one still unloaded.
        idleMainLooperUntil { list().adapter!!.itemCount == 12 }
        assertEquals("reply 2", text(row(2), R.id.textComment))
        assertEquals("Mali", text(row(2), R.id.profileName))
        assertEquals("reply 11", text(row(11), R.id.textComment))
        assertEquals(mApp.getString(R.string.msg_num_replies, "1"), text(row(1), R.id.repliesText))
        // the earlier replies go above, so all run oldest first
        row(1).findViewById<View>(R.id.moreRepliesText).performClick()
        idleMainLooperUntil { list().adapter!!.itemCount == 13 }
        // The second click adds reply 1 above the others, so rows 2 to 12 read replies 1 to 11.
        assertEquals((1..11).map { "reply $it" }, (2..12).map { text(row(it), R.id.textComment) })

        // a reply to a comment whose replies show goes in after them; one to the other raises its count
        row(1).findViewById<View>(R.id.replyBtn).performClick()
        send(view, "to first")
        idleMainLooperUntil { list().adapter!!.itemCount == 14 }
        // With its eleven replies showing, the new reply to "first" lands after them, at row 13.
        assertEquals("to first", text(row(13), R.id.textComment))
        row(0).findViewById<View>(R.id.replyBtn).performClick()
        send(view, "to second")
        idleMainLooperUntil { text(row(0), R.id.repliesText) == mApp.getString(R.string.msg_num_replies, "1") }
        // "second" shows no replies, so replying only raises its count and the row total stays 14.
        assertEquals(14, list().adapter!!.itemCount)
    }

    @Test
    fun closingBeforeThePostIsAnsweredKeepsThePost() {
        signInAs("seed-facebook-krit", "u-krit", "Krit")
        val view = open()
        send(view, "bye")
        // Closing right after sending does not drop the post: the reopened sheet lists it first.
        view.findViewById<View>(R.id.buttonCloseComment).performClick()
        open()
        assertEquals("bye", text(row(0), R.id.textComment))
    }

    @Test
    fun aCountThatFailsToLoadSaysSo() {
        TutorialFirstTimeManager(mApp).setFirstTime(false)
        mActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val feed = mActivity.findViewById<RecyclerView>(R.id.recyclerViewVideo)
        idleMainLooperUntil { feed.childCount > 0 }
        // The feed row was already bound, so the click still opens comments, but the video is gone
        // from the backend and loading fails.
        Backend.store.videos.removeIf { it.slug == mVideo }
        feed.getChildAt(0).findViewById<View>(R.id.videoComment).performClick()
        // The snackbar's text view exists only once a snackbar shows, hence the null-safe read.
        idleMainLooperUntil { mActivity.findViewById<TextView>(R.id.snackbar_text)?.text == mApp.getString(R.string.msg_failure_loading) }
    }

    @Test
    fun aCommentersNameOrPictureOpensTheirProfile() {
        post("seed-facebook-krit", "hi")
        post("seed-facebook-mali", "hello")
        open()

        // Mali's newer comment is row 0 and Krit's is row 1. The name on one row and the picture
        // on the other both open UserActivity with that commenter's id.
        for ((position, id) in listOf(0 to R.id.profileName, 1 to R.id.profileComment)) {
            row(position).findViewById<View>(id).performClick()
            val intent = shadowOf(mActivity).nextStartedActivity
            assertEquals(UserActivity::class.java.name, intent.component!!.className)
            assertEquals(if (position == 0) "u-mali" else "u-krit", intent.getStringExtra(UserActivity.BUNDLE_USER_ID))
        }
    }

    /** A device's keyboard service, which is active while the keyboard shows (Robolectric's never is). */
    @Implements(InputMethodManager::class)
    class ShownKeyboard : ShadowInputMethodManager() {
        /**
         * Reads the parent shadow's soft-input flag, which showSoftInput sets and hiding clears.
         */
        @Implementation
        override fun isActive() = isSoftInputVisible
    }

    @Test
    @Config(shadows = [ShownKeyboard::class])
    fun closeLeavesHidesTheKeyboardAndShowsTheNewCountOnTheRow() {
        signInAs("seed-facebook-krit", "u-krit", "Krit")
        val view = open()
        val count = mActivity.findViewById<RecyclerView>(R.id.recyclerViewVideo).getChildAt(0).findViewById<TextView>(R.id.videoComment)
        send(view, "great")
        idleMainLooperUntil { text(view, R.id.textCommentQuantity) == "1" }
        // The feed row keeps 0 while the sheet stays open. It shows 1 only after closing.
        assertEquals("0", count.text.toString())
        val keyboard = mApp.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Shows the keyboard, so closing has one to hide.
        keyboard.showSoftInput(view.findViewById(R.id.inputComment), 0)

        view.findViewById<View>(R.id.buttonCloseComment).performClick()
        shadowOf(mActivity.mainLooper).idle()
        // Closing removes the fragment from the manager.
        assertNull(mActivity.supportFragmentManager.findFragmentByTag("Comment"))
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
        assertEquals("1", count.text.toString())
        // with the comments closed, back at the home screen asks before it leaves
        mActivity.onBackPressed()
        // The first back is answered without finishing the activity.
        assertFalse(mActivity.isFinishing)
    }
}

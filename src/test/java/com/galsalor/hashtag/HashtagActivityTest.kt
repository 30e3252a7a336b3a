/*
 * Drives HashtagActivity for an ordinary hashtag and for the contest hashtag, and the see-more
 * hashtag list reached from the discover tab. Hashtags are fetched through HashtagPresenter and
 * picked by slug. The activity is then opened with a position, and the test waits until the
 * description text is filled in, which marks the detail as loaded. The join flow reuses the shared
 * contest helpers: signed out, it must show the login popup. Signed in, a refusal leaves the
 * permission popup, and a grant starts the camera carrying the hashtag.
 */
package com.galsalor.hashtag

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galsalor.BackendRule
import com.galsalor.MainActivity
import com.galsalor.R
import com.galsalor.camera.CameraActivity
import com.galsalor.contest.DiscoverFragment
import com.galsalor.contest.PermissionPopup
import com.galsalor.contest.answerPermissions
import com.galsalor.contest.scrollToEnd
import com.galsalor.contest.startedActivities
import com.galsalor.idleMainLooperUntil
import com.galsalor.login.LoginPopup
import com.galsalor.login.UserLoginManager
import com.galsalor.model.Hashtags
import com.galsalor.signIn
import com.galsalor.tutorial.TutorialFirstTimeManager
import com.galsalor.user.UserActivity
import com.galsalor.view.ViewVideoActivity
import com.github.kittinunf.fuel.core.FuelError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HashtagActivityTest {

    @get:Rule
    val backend = BackendRule()

    private val mApp = RuntimeEnvironment.getApplication()

    /** The popular hashtags, through the app's presenter. */
    private fun hashtag(slug: String): Hashtags {
        // Null until success, and a failure throws an AssertionError carrying the FuelError.
        var result: ArrayList<Hashtags>? = null
        HashtagPresenter().getHashtags(object : HashtagPresenter.HashtagListListener {
            override fun onSuccessGetHashtagList(hashtags: ArrayList<Hashtags>) {
                result = hashtags
            }

            override fun onFailureGetHashtagList(error: FuelError) = throw AssertionError("hashtags failed", error)
        })
        idleMainLooperUntil { result != null }
        // single() throws if the list lacks the slug or holds it twice.
        return result!!.single { it.slug == slug }
    }

    private fun open(hashtag: Hashtags, position: Int): HashtagActivity {
        val activity = Robolectric.buildActivity(HashtagActivity::class.java, HashtagActivity.newIntent(mApp, hashtag, position)).setup().get()
        // An empty description means the hashtag detail has not arrived yet.
        idleMainLooperUntil { activity.findViewById<TextView>(R.id.textDescription).text.isNotEmpty() }
        return activity
    }

    /** The inserts that the list's adapter reports from now on, as (start, count). */
    private fun inserts(list: RecyclerView) = ArrayList<Pair<Int, Int>>().also { ranges ->
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                // Only inserts of at least one item are recorded.
                if (itemCount > 0) ranges.add(positionStart to itemCount)
            }
        })
    }

    @Test
    fun aHashtagShowsItsVideosAndJoinOpensTheCamera() {
        val activity = open(hashtag("dance"), 3)
        assertEquals("Dance clips", activity.findViewById<TextView>(R.id.textDescription).text.toString())
        // Position 3, passed to open() above, is expected to pick cover_rectangle_04 for the cover
        // image.
        assertEquals(R.drawable.cover_rectangle_04,
                shadowOf(activity.findViewById<ImageView>(R.id.imageHashtagCover).drawable).createdFromResId)
        val grid = activity.findViewById<RecyclerView>(R.id.recyclerViewCover)
        // One video carries this hashtag. Its row opens the video, and its user area opens the
        // uploader's profile.
        assertEquals(1, grid.adapter!!.itemCount)
        // Drains earlier starts, so only the two clicks below are compared.
        startedActivities()
        val row = grid.findViewHolderForAdapterPosition(0)!!.itemView
        row.performClick()
        row.findViewById<View>(R.id.layoutUserDetail).performClick()
        val started = startedActivities()
        assertEquals(listOf(ViewVideoActivity::class.java.name, UserActivity::class.java.name), started.map { it.component!!.className })
        assertEquals("u-mali", started[1].getStringExtra(UserActivity.BUNDLE_USER_ID))

        // signed out: the login popup for a hashtag upload
        val join = activity.findViewById<View>(R.id.buttonJoinCover)
        // An ordinary hashtag shows the join button.
        assertEquals(View.VISIBLE, join.visibility)
        join.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val login = activity.supportFragmentManager.findFragmentByTag("popup_login") as LoginPopup
        // The login popup is told, through its arguments, that it was opened for a cover upload.
        assertEquals(LoginPopup.POPUP_UPLOAD_COVER, login.arguments!!.getInt(LoginPopup.ARG_KEY_POPUP))
        login.dismiss()

        // Signs in by writing the token into UserLoginManager, then answers the permissions
        // refused and then granted.
        val token = signIn("facebook-token-of-som")
        UserLoginManager(mApp).apply {
            isLogin = true
            accessToken = token.access
        }
        answerPermissions(false) { join.performClick() }
        assertTrue(activity.supportFragmentManager.findFragmentByTag("grant_permission") is PermissionPopup)
        // After the grant, the camera receives the hashtag as a parcelable extra.
        val camera = answerPermissions(true) { join.performClick() }.single { it.component!!.className == CameraActivity::class.java.name }
        assertEquals("dance", camera.getParcelableExtra<Hashtags>(CameraActivity.BUNDLE_KEY_HASHTAG).slug)
    }

    @Test
    fun theContestHashtagHidesJoinAndLoadsMore() {
        val activity = open(hashtag("contest"), 0)
        // Anything but VISIBLE passes, so both INVISIBLE and GONE are accepted.
        assertNotEquals(View.VISIBLE, activity.findViewById<View>(R.id.buttonJoinCover).visibility)
        // 21 videos of the running contest and 2 of the ended one
        scrollToEnd(activity.findViewById(R.id.recyclerViewCover), 23)
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<HashtagDetailFragment>().single()
        // Every one of the 23 loaded slugs is distinct, so no page repeated a video.
        assertEquals(23, fragment.mVideoList.map { it.slug }.distinct().size)
    }

    @Test
    fun seeMoreHashtagsReportsEachPageWhereItGoes() {
        TutorialFirstTimeManager(mApp).setFirstTime(false)
        val fragments = Robolectric.buildActivity(MainActivity::class.java).setup().get().supportFragmentManager
        // Waits for the discover tab's hashtag section, whose see-more is clicked next.
        idleMainLooperUntil { fragments.findFragmentById(R.id.layoutHashtag) != null }
        fragments.fragments.filterIsInstance<DiscoverFragment>().single().view!!.findViewById<View>(R.id.seemoreHashtag).performClick()
        fragments.executePendingTransactions()
        val list = (fragments.findFragmentById(R.id.containerContest) as HashtagFragment).view!!.findViewById<RecyclerView>(R.id.recyclerView)
        val inserted = inserts(list)
        scrollToEnd(list, 22)
        // 22 hashtags, ten per page: the first 10 are there before recording starts, so scrolling
        // adds 10 at position 10 and 2 at position 20.
        assertEquals(listOf(10 to 10, 20 to 2), inserted)
    }
}

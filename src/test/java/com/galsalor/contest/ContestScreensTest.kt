/*
 * Drives the contest screens under Robolectric: the contest detail activity with its Top, Hot and
 * Fresh tabs, the info, login, reward and permission popups, the all-contests lists, and callbacks
 * that arrive after a screen has gone. Contests are fetched through the app's own lazy-load
 * presenter and picked by slug, then opened through ContestActivity.newIntent. Each test waits on
 * the main looper for loading before it asserts. The top-level helpers are internal and also used
 * by the hashtag tests: they drain Robolectric's queue of started activities, answer Dexter
 * permission requests and scroll lists until a page count is reached. Page shapes are checked
 * through insert notifications, recorded by an observer that is registered before scrolling
 * starts.
 */
package com.galsalor.contest

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.ViewFlipper
import backend.Backend
import backend.Contest as SeedContest
import com.galsalor.BackendRule
import com.galsalor.NoSwipePager
import com.galsalor.R
import com.galsalor.camera.CameraActivity
import com.galsalor.contest.adapter.ContestHotAdapter
import com.galsalor.contest.listerner.ContestLazyloadListener
import com.galsalor.contest.popup.PopupInfoContest
import com.galsalor.contest.popup.PopupRewardContest
import com.galsalor.contest.presenter.ContestLazyloadPresenter
import com.galsalor.idleMainLooperUntil
import com.galsalor.login.LoginPopup
import com.galsalor.model.Contest
import com.galsalor.model.ContestWithVideo
import com.galsalor.model.FeatureDiscover
import com.galsalor.model.Home
import com.galsalor.signInApp
import com.galsalor.user.UserActivity
import com.galsalor.user.temp.TempUserManager
import com.galsalor.utils.TextUtils
import com.galsalor.utils.TimeUtils
import com.galsalor.view.ViewVideoActivity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Response
import com.google.android.exoplayer2.ui.PlayerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.karumi.dexter.DexterActivity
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
import org.robolectric.util.ReflectionHelpers
import java.text.SimpleDateFormat
import java.util.TimeZone

/** The activities started since the last call, in order (Robolectric keeps one stack for all). */
internal fun startedActivities(): List<Intent> =
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList().reversed()

/** Runs ask(), which starts a Dexter request, and answers it: every permission granted or refused. */
internal fun answerPermissions(grant: Boolean, ask: () -> Unit): List<Intent> {
    // The denial array below is sized from this list, one PERMISSION_DENIED for each of these four
    // entries.
    val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    // Granting through the shadow application before ask() runs means the permission check inside
    // ask() already sees every permission as held. With grant false nothing is granted here.
    if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
    ask()
    // Drains the queue, so the result also holds any activity that ask() started directly, such as
    // the camera once the permissions are held.
    val started = startedActivities()
    // A request is answered only if Dexter started its own activity. That activity is built from
    // the very intent Dexter sent.
    started.firstOrNull { it.component?.className == DexterActivity::class.java.name }?.let {
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, it).setup().get()
        // Answers the last request with a denial for each entry, whatever grant says. The granted
        // case relies on the shadow grant made before ask().
        shadowOf(dexter).lastRequestedPermission?.let { request ->
            dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(permissions.size) { PackageManager.PERMISSION_DENIED })
        }
    }
    // Runs the callbacks posted by the answer, for example showing the permission popup or
    // starting the camera, before collecting what they started.
    shadowOf(Looper.getMainLooper()).idle()
    // Activities started during ask() come first, then those started after the answer.
    return started + startedActivities()
}

/** Scrolls the list to its end until it holds count items, then lets any further load come. */
internal fun scrollToEnd(list: RecyclerView, count: Int) {
    // Each poll scrolls to the current last item, which makes the list ask for its next page. The
    // loop ends once at least count items are held, for example 10, then 20, then 21 for count 21
    // in pages of ten.
    idleMainLooperUntil {
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        list.adapter!!.itemCount >= count
    }
    // Gives a further page time to arrive, so a list that loads past count is caught by the
    // assertion below instead of passing.
    Thread.sleep(300)
    list.scrollToPosition(list.adapter!!.itemCount - 1)
    shadowOf(Looper.getMainLooper()).idle()
    // Exactly count: fewer would have kept the loop above polling, and more means an extra page
    // came after the last one.
    assertEquals(count, list.adapter!!.itemCount)
}

@RunWith(RobolectricTestRunner::class)
class ContestScreensTest {

    @get:Rule
    val backend = BackendRule()

    /**
     * The application that Robolectric provides for each test, used for strings, intents and
     * preferences.
     */
    private val mApp = RuntimeEnvironment.getApplication()

    /** The first page of the ongoing or the ended contests, through the app's lazy-load presenter. */
    private fun contests(ongoing: Boolean): ArrayList<Contest> {
        // Stays null until the success callback runs, and a failure throws from inside the
        // callback.
        var result: ArrayList<Contest>? = null
        val presenter = ContestLazyloadPresenter(object : ContestLazyloadListener {
            override fun onContestLazyloadSuccess(home: Home) {
                result = home.contests
            }

            override fun onContestLazyloadFailure(error: FuelError) = throw AssertionError("contests failed", error)
        })
        // Offset 0 asks only for the first page, so contest() below sees only contests on the
        // first page of each list.
        if (ongoing) presenter.getOngoingLazyload(0) else presenter.getPreviousLazyload(0)
        idleMainLooperUntil { result != null }
        return result!!
    }

    /**
     * single() throws if the slug is on neither first page or appears on both.
     */
    private fun contest(slug: String) = (contests(true) + contests(false)).single { it.slug == slug }

    /** ContestActivity as its callers start it, once the contest has come (twice: on create and on resume). */
    private fun open(contest: Contest): ContestActivity {
        // setup() runs create, start and resume, so the contest load begins here. Hiding the
        // shimmer placeholder marks the first answer as shown.
        val activity = Robolectric.buildActivity(ContestActivity::class.java, ContestActivity.newIntent(mApp, contest)).setup().get()
        idleMainLooperUntil { activity.findViewById<View>(R.id.shimmerContainer).visibility == View.GONE }
        // The sleep and the idle give the second load time to land, so the caller's assertions do
        // not race it.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * last() picks the newest fragment of type T, since the activity can hold several. It throws
     * if there is none.
     */
    private inline fun <reified T : Fragment> fragment(activity: FragmentActivity) =
            activity.supportFragmentManager.fragments.filterIsInstance<T>().last()

    /**
     * The fragment must already have its view. Every list here is found by the shared recyclerView
     * id.
     */
    private fun list(fragment: Fragment) = fragment.view!!.findViewById<RecyclerView>(R.id.recyclerView)

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** The list's insert notifications of one item or more from now on, as (start, count). */
    private fun inserts(list: RecyclerView) = ArrayList<Pair<Int, Int>>().also { ranges ->
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                // Zero-sized inserts are skipped, so the list holds only real pages, for example
                // [(10, 10), (20, 1)] for 21 items loaded ten at a time.
                if (itemCount > 0) ranges.add(positionStart to itemCount)
            }
        })
    }

    /**
     * An error with status -1 and an empty body, handed straight to failure callbacks to stand for
     * an answer that comes late.
     */
    private val late = FuelError(Exception("late"), Response(-1, ByteArray(0)))

    @Test
    fun theDetailShowsTheContestsState() {
        // Ten days from now in milliseconds. The trailing L makes the product a Long. The expected
        // begin date is formatted from this time, not from the dates in the Contest passed to
        // open().
        val release = System.currentTimeMillis() + 10 * 24 * 3600 * 1000L
        val notBegun = open(Contest("winter-dance", "Winter Dance Contest", false, "images/contest-pink.png",
                "2099-01-01T00:00:00.000Z", "2099-01-01T00:00:00.000Z", "0", "Dance in the cold.", arrayListOf()))
        // Formatted in UTC, so the expected text does not depend on the machine's time zone.
        val date = SimpleDateFormat("dd/MM/yyyy").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(release)
        assertEquals(mApp.getString(R.string.msg_contest_begin_date, date), text(notBegun.window.decorView, R.id.textMsgNoContest))
        // signed out, the contest came with a temp user's token
        assertTrue(TempUserManager(mApp).accessToken.isNotEmpty())

        // duet-song has no videos, so the flipper shows its second child with the reward table:
        // 100 shakes first and 10 fourth.
        val noVideos = open(contest("duet-song"))
        assertEquals(1, noVideos.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild)
        assertEquals(TextUtils().convertShakeToString(100), text(noVideos.window.decorView, R.id.rewardShake1st))
        assertEquals(TextUtils().convertShakeToString(10), text(noVideos.window.decorView, R.id.rewardShake4th))

        // summer-song has videos: the flipper stays on child 0 with three tabs, in the order Top,
        // Hot, Fresh.
        val withVideos = open(contest("summer-song"))
        assertEquals(0, withVideos.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild)
        val tabs = withVideos.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf(R.string.title_contest_top, R.string.title_contest_hot, R.string.title_contest_fresh).map { mApp.getString(it) },
                (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        // An ended contest hides the tab strip, and its pager holds a single page.
        val ended = open(contest("rainy-cover"))
        assertEquals(View.GONE, ended.findViewById<TabLayout>(R.id.tabLayout).visibility)
        assertEquals(1, ended.findViewById<NoSwipePager>(R.id.viewPager).adapter!!.count)
    }

    @Test
    fun theTabsLoadMoreAndOpenVideosProfilesAndRewards() {
        val activity = open(contest("summer-song"))
        // The three leading videos come first in Top and Hot and reversed in Fresh. The 18 filler
        // videos follow in every tab, 21 videos in all.
        val first = listOf("v-ploy-summer", "v-krit-summer", "v-mali-summer")
        val filler = (1..18).map { "v-pim-summer-$it" }
        val top = fragment<RankingContestFragment>(activity)
        // no reward yet: no popup
        top.onItemClick(0)
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("popup_reward"))
        // Pages of ten: the first 10 are already in the list when recording starts, so scrolling
        // inserts 10 at position 10, then 1 at position 20.
        val pages = listOf(10 to 10, 20 to 1)
        val topInserts = inserts(list(top))
        scrollToEnd(list(top), 21)
        assertEquals(pages, topInserts)
        // Reads the fragment's own mVideoList by reflection, so order and the absence of repeats
        // are checked, not only the count.
        assertEquals(first + filler, ReflectionHelpers.getField<List<com.galsalor.model.Video>>(top, "mVideoList").map { it.slug })

        val hot = fragment<HotContestFragment>(activity)
        // Making Hot the current page must set the first row's player to play when ready.
        activity.findViewById<NoSwipePager>(R.id.viewPager).currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        val teaser = list(hot).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<PlayerView>(R.id.playerView)
        assertTrue(teaser.player!!.playWhenReady)
        val hotInserts = inserts(list(hot))
        scrollToEnd(list(hot), 21)
        assertEquals(pages, hotInserts)
        assertEquals(first + filler, ReflectionHelpers.getField<List<com.galsalor.model.Video>>(hot, "mVideoList").map { it.slug })

        val fresh = fragment<FreshContestFragment>(activity)
        val freshInserts = inserts(list(fresh))
        scrollToEnd(list(fresh), 21)
        assertEquals(pages, freshInserts)
        assertEquals(first.reversed() + filler, ReflectionHelpers.getField<List<com.galsalor.model.Video>>(fresh, "mVideoList").map { it.slug })

        // Back to the top, so that row 0 is laid out. The next call drains the queue, so only this
        // row's clicks are counted.
        list(fresh).scrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idle()
        startedActivities()
        val row = list(fresh).findViewHolderForAdapterPosition(0)!!.itemView
        // The row click opens the video, and the click on the user area opens the uploader's
        // profile with the user id in its extras.
        row.performClick()
        row.findViewById<View>(R.id.layoutUserDetail).performClick()
        val started = startedActivities()
        assertEquals(listOf(ViewVideoActivity::class.java.name, UserActivity::class.java.name), started.map { it.component!!.className })
        assertEquals("u-mali", started[1].getStringExtra(UserActivity.BUNDLE_USER_ID))

        // the ended contest's winner wears a badge that shows the reward
        val ended = open(contest("rainy-cover"))
        // The ended contest's top row carries a reward badge, and clicking it must show
        // PopupRewardContest under the popup_reward tag.
        val winner = list(fragment<RankingContestFragment>(ended)).findViewHolderForAdapterPosition(0)!!.itemView
        winner.findViewById<View>(R.id.imageRewardList).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ended.supportFragmentManager.findFragmentByTag("popup_reward") is PopupRewardContest)
    }

    @Test
    fun joiningAsksForPermissionsThenOpensTheCamera() {
        val contest = contest("summer-song")
        val activity = open(contest)
        val join = activity.findViewById<Button>(R.id.buttonJoinContest)
        join.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val info = activity.supportFragmentManager.findFragmentByTag("popup_info") as PopupInfoContest
        val popup = info.view!!
        // The popup repeats the contest's time left, the join count of 21, its description and a
        // first reward of 1000 shakes.
        assertEquals(TimeUtils(mApp).getTextTimeLeft(contest.expireDate!!), text(popup, R.id.contestTimeLeft))
        assertEquals(mApp.getString(R.string.msg_joins, "21"), text(popup, R.id.contestCount))
        assertEquals("Sing your summer song.", text(popup, R.id.contestDetail))
        assertEquals(TextUtils().convertShakeToString(1000), text(popup, R.id.rewardShake1st))

        // signed out: the login popup for a contest upload
        popup.findViewById<Button>(R.id.buttonJoinContest).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val login = activity.supportFragmentManager.findFragmentByTag("popup_login") as LoginPopup
        // The login popup is told, through its arguments, that it was opened for a contest upload.
        assertEquals(LoginPopup.POPUP_UPLOAD_CONTEST, login.arguments!!.getInt(LoginPopup.ARG_KEY_POPUP))
        login.dismiss()

        // Signed in, refusing the permissions leaves the grant_permission popup, and the camera
        // does not start.
        signInApp("facebook-token-of-som")
        answerPermissions(false) { popup.findViewById<Button>(R.id.buttonJoinContest).performClick() }
        assertTrue(activity.supportFragmentManager.findFragmentByTag("grant_permission") is PermissionPopup)

        join.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The info popup is looked up again by tag after a fresh click on the screen's join
        // button, rather than reusing the one found above.
        val again = (activity.supportFragmentManager.findFragmentByTag("popup_info") as PopupInfoContest).view!!
        // With all four permissions granted, the camera starts with the contest as a parcelable
        // extra.
        val camera = answerPermissions(true) { again.findViewById<Button>(R.id.buttonJoinContest).performClick() }
                .single { it.component!!.className == CameraActivity::class.java.name }
        assertEquals("summer-song", camera.getParcelableExtra<Contest>(CameraActivity.BUNDLE_KEY_CONTEST).slug)
    }

    @Test
    fun allContestsListsBothAndLoadsMore() {
        // A bare AppCompatActivity hosts the fragment, so only AllContestFragment's own loading is
        // exercised.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val ongoing = contests(true)
        val previous = contests(false)
        assertEquals(listOf("summer-song", "duet-song"), ongoing.map { it.slug })
        // The ongoing list is given only its first contest, while the ended list gets its whole
        // first page of ten, so that loading more has something to add to each.
        host.supportFragmentManager.beginTransaction()
                .add(android.R.id.content, AllContestFragment.newInstance(arrayListOf(ongoing[0]), previous)).commitNow()
        // the lists come before their first layout, which asks for the next page
        host.supportFragmentManager.executePendingTransactions()

        val ongoingInserts = inserts(list(fragment<OnGoingFragment>(host)))
        val previousInserts = inserts(list(fragment<PreviousFragment>(host)))
        scrollToEnd(list(fragment<OnGoingFragment>(host)), 2)
        scrollToEnd(list(fragment<PreviousFragment>(host)), 11)
        // The ongoing list gains one contest at position 1, and the ended list gains one at
        // position 10, for 2 and 11 items.
        assertEquals(listOf(1 to 1), ongoingInserts)
        assertEquals(listOf(10 to 1), previousInserts)

        // pull to refresh: the spinner stops once the contests have come again
        val refresh = host.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        refresh.isRefreshing = true
        // Calls the refresh listener as a pull would, read from SwipeRefreshLayout's private
        // mListener field. The wait ends only once the reload turns the spinner off.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(refresh, "mListener").onRefresh()
        idleMainLooperUntil { !refresh.isRefreshing }
    }

    @Test
    fun theHotPagePlaysOneClipAtATime() {
        // a pager may mark its page visible before the page has a view
        HotContestFragment.newInstance(arrayListOf(), contest("summer-song")).userVisibleHint = true

        val activity = open(contest("summer-song"))
        activity.findViewById<NoSwipePager>(R.id.viewPager).currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        val hot = list(fragment<HotContestFragment>(activity))
        // Brings row 1 on screen, so it has a view holder to snap to.
        hot.scrollToPosition(1)
        shadowOf(Looper.getMainLooper()).idle()
        val holder = hot.findViewHolderForAdapterPosition(1) as ContestHotAdapter.ViewHolder
        (hot.adapter as ContestHotAdapter).snapView(1, false, holder)
        val first = holder.itemView.findViewById<PlayerView>(R.id.playerView).player!!
        // the list settles again on the same clip
        (hot.adapter as ContestHotAdapter).snapView(1, false, holder)
        // A second snap onto the same row must leave the player from the first snap not set to
        // play.
        assertFalse(first.playWhenReady)
    }

    @Test
    fun eachTabChangeIsLoggedOnce() {
        val activity = open(contest("summer-song"))
        val events = FirebaseAnalytics.getInstance(mApp).events
        // Only events after this point are counted, so the opening screen's own logging is left
        // out.
        val before = events.size
        activity.findViewById<NoSwipePager>(R.id.viewPager).currentItem = 2
        shadowOf(Looper.getMainLooper()).idle()
        // An event's name is its text before the first space. One page change must log contest_tab
        // or contest_swipetab once in total.
        assertEquals(1, events.drop(before).count { it.substringBefore(" ") in setOf("contest_tab", "contest_swipetab") })
    }

    @Test
    fun aGuestWhoseTokenFailsSeesTheScreen() {
        val intent = ContestActivity.newIntent(mApp, contest("summer-song"))
        // the backend answers nothing while its lock is held here
        synchronized(Backend) {
            val activity = Robolectric.buildActivity(ContestActivity::class.java, intent).setup().get()
            // The temp-user failure is delivered by hand while no answer can arrive. The screen
            // must still drop its shimmer and show its refresh layout.
            fragment<ContestDetailFragment>(activity).onGetTempUserFailure(late)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.shimmerContainer).visibility)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.refreshLayout).visibility)
        }
    }

    @Test
    fun aContestWithFewerRewardsShowsThemAndCanBeJoined() {
        val seeded = Backend.store.contest("duet-song")
        // Replaces duet-song in the store with a copy that keeps only its first two rewards.
        // release and expire are copied over after construction because the constructor does not
        // take them.
        Backend.store.contests[Backend.store.contests.indexOf(seeded)] = SeedContest(seeded.slug, seeded.title,
                seeded.description, seeded.coverImage, seeded.releaseDays, seeded.expireDays, seeded.rewards.take(2))
                .apply { release = seeded.release; expire = seeded.expire }
        val contest = contest("duet-song")
        val activity = open(contest)
        // The second reward of 50 shakes still shows when only two rewards exist.
        assertEquals(TextUtils().convertShakeToString(50), text(activity.window.decorView, R.id.rewardShake2nd))
        // Signed out, joining from the layout shown for a contest without videos opens the login
        // popup.
        activity.findViewById<Button>(R.id.buttonJoinContestNoContent).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("popup_login") is LoginPopup)

        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The info popup, shown on its own in a plain host, must show the same second reward.
        PopupInfoContest.newInstance(contest, "").show(host.supportFragmentManager, "popup_info")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TextUtils().convertShakeToString(50), text(host.supportFragmentManager.findFragmentByTag("popup_info")!!.view!!, R.id.rewardShake2nd))
    }

    @Test
    fun answersThatComeAfterLeavingAreDropped() {
        val controller = Robolectric.buildActivity(ContestActivity::class.java, ContestActivity.newIntent(mApp, contest("summer-song"))).setup()
        val detail = fragment<ContestDetailFragment>(controller.get())
        // The activity is torn down before the detail fragment's callbacks are called. The test
        // passes only if none of them throws.
        controller.pause().stop().destroy()
        detail.onContestLoadSuccess(ContestWithVideo(contest("summer-song"), arrayListOf(), arrayListOf(), arrayListOf()))
        detail.onContestLoadFailure(late)
        detail.onGetTempUserFailure(late)

        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val all = AllContestFragment.newInstance(arrayListOf(), arrayListOf())
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, all).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        // AllContestFragment is removed before its answers arrive, and both callbacks must return
        // without throwing.
        host.supportFragmentManager.beginTransaction().remove(all).commitNow()
        all.onHomeLoadSuccess(Home(FeatureDiscover(arrayListOf()), arrayListOf(), arrayListOf()))
        all.onHomeLoadFailure(late)
    }
}

/*
 * Starts MainActivity under Robolectric against the backend replacement and checks the home
 * screen: tabs and feed, configs, the daily check-in popup, the force-update dialog, back presses,
 * closing a comment and the last tutorial step. Each test goes through start(), which marks the
 * tutorial as seen and runs the whole create-to-resume setup. Backend answers come back on the
 * main looper, so tests wait with idleMainLooperUntil or idle the looper before checking.
 */
package com.galsalor

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import backend.Backend
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.galsalor.config.ConfigsManager
import com.galsalor.login.UserLoginManager
import com.galsalor.reward.DailyCheckInPopup
import com.galsalor.tutorial.SwipeLeftTutorialFragment
import com.galsalor.tutorial.TutorialFirstTimeManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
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
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val backend = BackendRule()

    private val mApp = RuntimeEnvironment.getApplication()

    /** Starts the home screen past the first-run tutorial, which these tests are not about. */
    private fun start(): MainActivity {
        // Must come before buildActivity, which creates the activity at once.
        TutorialFirstTimeManager(mApp).setFirstTime(false)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun recommendedVideos(activity: MainActivity): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewVideo)
        // Waits for both adapter items and laid-out rows, so getChildAt(0) has a row.
        idleMainLooperUntil { (list.adapter?.itemCount ?: 0) > 0 && list.childCount > 0 }
        return list
    }

    @Test
    fun homeShowsFourTabsAndTheRecommendedVideos() {
        // Obtained before start(), then read after it to see the events logged on the way.
        val analytics = FirebaseAnalytics.getInstance(mApp)
        val activity = start()
        val navigation = activity.findViewById<AHBottomNavigation>(R.id.bottomNavigation)

        // The four tab titles in order: recommend, discover, notification, profile.
        assertEquals(listOf(R.string.title_recommend, R.string.title_discover, R.string.title_notification, R.string.title_profile).map { mApp.getString(it) },
                (0 until navigation.itemsCount).map { navigation.getItem(it).getTitle(activity) })
        val caption = recommendedVideos(activity).getChildAt(0).findViewById<TextView>(R.id.textCaption).text
        assertTrue(caption.isNotEmpty())
        // Starting home subscribes to the news topic and logs a home event.
        assertTrue(FirebaseMessaging.getInstance().topics.contains("news"))
        assertTrue(analytics.events.contains("home"))

        // Selecting a tab moves the pager to the same index and logs that tab's event last.
        navigation.setCurrentItem(1)
        val pager = activity.findViewById<NoSwipePager>(R.id.viewPager)
        assertEquals(1, pager.currentItem)
        assertEquals("discover_tab", analytics.events.last())
        navigation.setCurrentItem(3)
        assertEquals(3, pager.currentItem)
        assertEquals("profile_tab", analytics.events.last())
    }

    @Test
    fun configsLandInConfigsManager() {
        start()
        val configs = ConfigsManager(mApp)
        // A nonzero baht rate marks the configs as stored; each value then matches the backend's
        // seed.
        idleMainLooperUntil { configs.configBahtRate != 0 }

        assertEquals(2, configs.configBahtRate)
        assertEquals(100, configs.configShakesRate)
        assertEquals(10, configs.configCoinsRate)
        assertEquals(10, configs.rewardFirstLogin)
        assertEquals(20, configs.rewardFirstUpload)
        assertEquals(5, configs.rewardDailyComment)
        assertEquals(3, configs.rewardDailyShare)
    }

    @Test
    fun dailyCheckInShowsOnceADay() {
        // Signs in as the sign-in screens do, so home starts for a signed-in user.
        signInApp("facebook-token-of-dao")
        val manager = UserLoginManager(mApp)

        val first = start()
        idleMainLooperUntil { first.supportFragmentManager.findFragmentByTag("daily_popup") != null }
        val popup = (first.supportFragmentManager.findFragmentByTag("daily_popup") as Fragment).view!!
        // The summary shows one day logged in; day 1 reads x1 and day 7 reads x10.
        assertEquals(mApp.getString(R.string.msg_summary_daily, "1"),
                popup.findViewById<TextView>(R.id.textSummaryDaysLogin).text.toString())
        assertEquals("x1", popup.findViewById<TextView>(R.id.textValueDaily1day).text.toString())
        assertEquals("x10", popup.findViewById<TextView>(R.id.textValueDaily7day).text.toString())
        // the profile fetched after the claim
        idleMainLooperUntil { manager.profileName.isNotEmpty() }

        // Cleared so the wait below sees the profile fetched by the second start.
        manager.profileName = ""
        val second = start()
        idleMainLooperUntil { manager.profileName.isNotEmpty() }
        // By the time that profile is back, the second start has shown no popup: the day's
        // check-in was claimed.
        assertNull(second.supportFragmentManager.findFragmentByTag("daily_popup"))
    }

    private fun updateDialogs() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()

    @Test
    fun olderAppIsAskedToUpdate() {
        start()
        idleMainLooperUntil { ConfigsManager(mApp).configBahtRate != 0 }
        // both config calls went out at creation; give the force-update check's answer time to come
        Thread.sleep(500)
        // Runs the answers that came during the sleep before checking that no dialog is shown.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(updateDialogs().isEmpty())

        // The next start's check gets this version, which the test expects to be newer than the
        // app's.
        Backend.configs["force_update_version"] = "1.5.0"
        val activity = start()
        idleMainLooperUntil { updateDialogs().isNotEmpty() }
        val dialog = updateDialogs().single()
        // The dialog can't be dismissed without pressing a button.
        assertFalse(shadowOf(dialog).isCancelable)
        assertTrue(dialog.isShowing)
        // The positive button opens the download page with ACTION_VIEW.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://www.media-app.example/download", opened.dataString)
    }

    @Test
    fun backPopsThenNeedsASecondPressToLeave() {
        val activity = start()
        // A fragment on the back stack, which the first press pops.
        activity.supportFragmentManager.beginTransaction()
                .add(R.id.containerBody, Fragment()).addToBackStack(null).commit()
        activity.supportFragmentManager.executePendingTransactions()

        activity.onBackPressed()
        activity.supportFragmentManager.executePendingTransactions()
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertFalse(activity.isFinishing)

        // The second press only shows the exit snackbar.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        assertEquals(mApp.getString(R.string.snackbar_exit_app),
                activity.window.decorView.findViewById<TextView>(R.id.snackbar_text).text.toString())
        // too late for the first press: this one asks again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        // After 800 ms this press shows the snackbar again instead of finishing; the press right
        // after it finishes.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aCommentClosedAwayFromItsRowLeavesTheHomeOpen() {
        val activity = start()
        val list = recommendedVideos(activity)
        // its row is not laid out
        activity.onCloseComment(4, list.adapter!!.itemCount - 1)

        // a scroll of the list closes it; back then asks before leaving
        list.getChildAt(0).findViewById<View>(R.id.videoComment).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        // A scroll and a fling move the list, which closes the fragment tagged Comment.
        list.scrollBy(0, list.height / 4)
        list.fling(0, 3000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertNull(activity.supportFragmentManager.findFragmentByTag("Comment"))
        // With the comment gone, back shows the exit prompt and the activity keeps running.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun theLastTutorialStepClosesOnceWhenTheSwipeIsReleased() {
        val activity = start()
        // Marked as first time after start(), so home had already skipped the tutorial.
        TutorialFirstTimeManager(mApp).setFirstTime(true)
        val fragments = activity.supportFragmentManager
        // A plain fragment lies under the tutorial on the back stack, so popping the tutorial
        // leaves one entry.
        fragments.beginTransaction().add(R.id.containerBody, Fragment()).addToBackStack(null).commit()
        fragments.beginTransaction().replace(R.id.containerBody, SwipeLeftTutorialFragment()).addToBackStack(null).commit()
        fragments.executePendingTransactions()
        val tutorial = fragments.findFragmentById(R.id.containerBody)!!.view!!
        val time = SystemClock.uptimeMillis()
        // A swipe left from x 300 to x 100 at y 200, released on ACTION_UP.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 100f)) {
            tutorial.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 200f, 0))
        }
        fragments.executePendingTransactions()
        // Only the tutorial's entry was popped: the release closes it once.
        assertEquals(1, fragments.backStackEntryCount)
        // Finishing the last step clears the first-time flag.
        assertFalse(TutorialFirstTimeManager(mApp).isFirstTime)
    }
}

/*
 * Tests of the home screen's profile tab and of UserRootFragment: the own profile's data and
 * videos, paged loading, the offline layout and blocking from the menu. profileTab writes a
 * session into UserLoginManager, marks the tutorial as seen and waits for the daily popup before
 * switching the bottom navigation. profileView then waits until a UserFragment has a grid adapter
 * and a filled name, so each assertion reads a profile that has fully loaded. The offline test
 * swaps the active network through Robolectric's connectivity shadow and later restores the
 * original one. The block test hosts UserRootFragment in a bare activity, once for a user with
 * videos and once for one without.
 */
package com.galsalor.user

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.galsalor.BackendRule
import com.galsalor.MainActivity
import com.galsalor.R
import com.galsalor.idleMainLooperUntil
import com.galsalor.login.UserLoginManager
import com.galsalor.myProfile
import com.galsalor.signIn
import com.galsalor.tutorial.TutorialFirstTimeManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UserRootFragmentTest {

    @get:Rule
    val backend = BackendRule()

    private val mApp = RuntimeEnvironment.getApplication()

    /** Signs in as the sign-in screens do, then opens the home screen's profile tab. */
    private fun profileTab(facebookToken: String): MainActivity {
        val token = signIn(facebookToken)
        UserLoginManager(mApp).apply {
            isLogin = true
            accessToken = token.access
            // The owner id comes from the profile the backend returns for this token.
            ownerUserId = myProfile(token.access).id
        }
        // The tutorial is marked as seen before MainActivity is built.
        TutorialFirstTimeManager(mApp).setFirstTime(false)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // the day's check-in is claimed first: one coin more
        idleMainLooperUntil { home.supportFragmentManager.findFragmentByTag("daily_popup") != null }
        // Item 3 of the bottom navigation is the profile tab.
        home.findViewById<AHBottomNavigation>(R.id.bottomNavigation).setCurrentItem(3)
        return home
    }

    private fun profileView(home: FragmentActivity): View {
        idleMainLooperUntil {
            home.supportFragmentManager.fragments.any {
                it is UserFragment && grid(it.view)?.adapter != null && it.view!!.findViewById<TextView>(R.id.textUsername).text.isNotEmpty()
            }
        }
        // single throws if the activity holds no UserFragment or more than one.
        return home.supportFragmentManager.fragments.single { it is UserFragment }.view!!
    }

    private fun grid(view: View?) = view?.findViewById<RecyclerView>(R.id.recyclerView)

    @Test
    fun ownProfileShowsTheUserAndTheirVideos() {
        val home = profileTab("seed-facebook-ploy")
        val view = profileView(home)

        // Name, description, website, followers, shakes, coins and clip total all come from the
        // seeded account.
        assertEquals(listOf("Ploy", "Singer from Chiang Mai", "https://www.app.example/ploy", "1", "12", "41",
                mApp.getString(R.string.msg_profile_total_clip, "2")),
                listOf(R.id.textUsername, R.id.textDescription, R.id.textWebsite, R.id.textUserFollowers,
                        R.id.textShakes, R.id.textUserCoins, R.id.textClip).map { view.findViewById<TextView>(it).text.toString() })
        assertEquals(2, grid(view)!!.adapter!!.itemCount)

        view.findViewById<View>(R.id.textWebsite).performClick()
        // generateSequence drains every started intent and keeps the last, which skips any the
        // home screen started before the tap.
        val opened = generateSequence { shadowOf(home).nextStartedActivity }.last()
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://www.app.example/ploy", opened.dataString)
    }

    @Test
    fun ownVideosLoadPageByPageAsTheGridScrolls() {
        // 21 videos: the first page, then two lazy loads
        val view = profileView(profileTab("seed-facebook-nam"))
        val grid = grid(view)!!
        idleMainLooperUntil {
            // Each pass scrolls to the current last item to trigger the next page, until all 21
            // have loaded.
            grid.scrollToPosition(grid.adapter!!.itemCount - 1)
            grid.adapter!!.itemCount >= 21
        }
        // Sleeping, then idling again, lets any request started by the final scroll answer before
        // the count is checked.
        Thread.sleep(300)
        idleMainLooperUntil { grid.childCount > 0 }

        // Exactly 21, so no page was added twice.
        assertEquals(21, grid.adapter!!.itemCount)
        assertEquals(mApp.getString(R.string.msg_profile_total_clip, "21"),
                view.findViewById<TextView>(R.id.textClip).text.toString())
    }

    @Test
    fun offlineTabOffersToTryAgain() {
        val manager = mApp.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The active network is kept so it can be restored later.
        val online = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // With no active network, the tab opens in its offline layout.
        connectivity.setActiveNetworkInfo(null)
        val home = profileTab("seed-facebook-krit")
        idleMainLooperUntil { home.supportFragmentManager.fragments.any { it is UserRootFragment && it.isResumed } }
        val root = home.supportFragmentManager.fragments.single { it is UserRootFragment }.view!!
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.layoutOffline).visibility)
        assertEquals(View.GONE, root.findViewById<View>(R.id.containerUser).visibility)

        connectivity.setActiveNetworkInfo(online)
        // Once the network is back, try again loads the profile and hides the offline layout.
        root.findViewById<View>(R.id.textTryAgain).performClick()

        assertEquals("Krit", profileView(home).findViewById<TextView>(R.id.textUsername).text.toString())
        assertEquals(View.GONE, root.findViewById<View>(R.id.layoutOffline).visibility)
    }

    @Test
    fun blockFromTheMenuActsOnTheProfileShown() {
        // a user with videos, and a new user with none
        val newUser = myProfile(signIn("facebook-token-of-nok").access).id
        UserLoginManager(mApp).apply {
            isLogin = true
            accessToken = signIn("facebook-token-of-dao").access
        }
        // Each pair gives the profile to block and the clip total to wait for: 2 for u-ploy, 0 for
        // the new user.
        for ((userId, clips) in listOf("u-ploy" to 2, newUser to 0)) {
            val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
            host.supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, UserRootFragment.newInstance(userId, isFromSwipe = true)).commitNow()
            // The ?. is there because the clip text exists only once the child fragment's view has
            // been created.
            idleMainLooperUntil { host.findViewById<TextView>(R.id.textClip)?.text == mApp.getString(R.string.msg_profile_total_clip, "$clips") }
            val view = host.supportFragmentManager.fragments.single { it is UserFragment }.view!!

            shadowOf(host).clickMenuItem(R.id.menu_more)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.menu_block_user).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonConfirmBlock).performClick()
            idleMainLooperUntil { view.findViewById<View>(R.id.layoutBlock).visibility == View.VISIBLE }
            // A user with no videos may have no adapter at all, which the ?: 0 counts as empty.
            assertEquals(0, grid(view)!!.adapter?.itemCount ?: 0)
        }
    }
}

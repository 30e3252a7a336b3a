/*
 * Drives the discover tab inside MainActivity: the banners, the contest and hashtag sections, the
 * offline layout with try again, analytics for banner swipes, and the see-more pages for ended
 * contests and hashtags. The first test marks the tutorial as seen before building MainActivity.
 * It then waits until the shimmer is hidden and the hashtag section is attached before asserting.
 * The second test delivers home answers to a DiscoverFragment that has already been removed.
 */
package com.galsalor.contest

import android.net.ConnectivityManager
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import com.galsalor.BackendRule
import com.galsalor.MainActivity
import com.galsalor.R
import com.galsalor.contest.adapter.BannerViewPagerAdapter
import com.galsalor.hashtag.HashtagActivity
import com.galsalor.hashtag.HashtagFragment
import com.galsalor.idleMainLooperUntil
import com.galsalor.model.FeatureDiscover
import com.galsalor.model.Hashtags
import com.galsalor.model.Home
import com.galsalor.tutorial.TutorialFirstTimeManager
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Response
import com.google.firebase.analytics.FirebaseAnalytics
import me.relex.circleindicator.CircleIndicator
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiscoverFragmentTest {

    @get:Rule
    val backend = BackendRule()

    private val mApp = RuntimeEnvironment.getApplication()

    @Test
    fun discoverShowsBannersContestsAndHashtagsAndSeeMoreLoadsMore() {
        TutorialFirstTimeManager(mApp).setFirstTime(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragments = activity.supportFragmentManager
        val discover = fragments.fragments.filterIsInstance<DiscoverFragment>().single().view!!
        val shimmer = discover.findViewById<View>(R.id.shimmerContainer)
        // Both conditions must hold, then the extra idle runs whatever is still queued.
        idleMainLooperUntil { shimmer.visibility == View.GONE && fragments.findFragmentById(R.id.layoutHashtag) != null }
        shadowOf(Looper.getMainLooper()).idle()

        val banners = discover.findViewById<ViewPager>(R.id.pager)
        // Two banners, so the circle indicator holds two dots.
        assertEquals(listOf("#dance", "#cover"), (banners.adapter as BannerViewPagerAdapter).banners.map { it.hashtag })
        assertEquals(2, discover.findViewById<CircleIndicator>(R.id.pageIndicator).childCount)
        // Drains earlier starts, so that single() below sees only what the banner click started.
        startedActivities()
        banners.getChildAt(0).performClick()
        val hashtag = startedActivities().single { it.component!!.className == HashtagActivity::class.java.name }
        // The first banner opens HashtagActivity for its hashtag, whose slug is the banner's
        // hashtag without the leading sign.
        assertEquals("dance", hashtag.getParcelableExtra<Hashtags>(HashtagActivity.BUNDLE_KEY_HASHTAG).slug)
        for (section in listOf(R.id.layoutContent, R.id.layoutHashtag)) {
            // The contest section and the hashtag section each show four items.
            assertEquals(4, fragments.findFragmentById(section)!!.view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        }
        assertEquals(View.VISIBLE, discover.findViewById<View>(R.id.seemoreHashtag).visibility)

        // offline, then "try again" once the network is back
        val connectivity = shadowOf(mApp.getSystemService(ConnectivityManager::class.java))
        // Keeps the current network so it can be restored after the offline step.
        val network = mApp.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // With no active network, try again shows the offline layout. Once the network is back, it
        // shows the online layout and reloads until the spinner stops.
        connectivity.setActiveNetworkInfo(null)
        discover.findViewById<View>(R.id.textTryAgain).performClick()
        assertEquals(View.VISIBLE, discover.findViewById<View>(R.id.layoutOffline).visibility)
        connectivity.setActiveNetworkInfo(network)
        discover.findViewById<View>(R.id.textTryAgain).performClick()
        assertEquals(View.VISIBLE, discover.findViewById<View>(R.id.layoutOnline).visibility)
        idleMainLooperUntil { !discover.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing }
        // loaded twice, a swipe is still logged once
        val events = FirebaseAnalytics.getInstance(mApp).events
        val before = events.size
        banners.currentItem = 1
        assertEquals(1, events.drop(before).count { it.startsWith("discover_featuresswipe") })

        // see more: the ended contests (10 of 11 came with the discover tab), then the hashtags (10 of 22)
        discover.findViewById<View>(R.id.seemoreContest).performClick()
        fragments.executePendingTransactions()
        // 11 ended contests, ten per page: the list must reach 11 and stop there.
        scrollToEnd((fragments.findFragmentById(R.id.containerContest) as PreviousFragment).view!!.findViewById(R.id.recyclerView), 11)
        // Pops the contest page, so the hashtag see-more opens into the same container.
        fragments.popBackStackImmediate()
        discover.findViewById<View>(R.id.seemoreHashtag).performClick()
        fragments.executePendingTransactions()
        // 22 hashtags, ten per page: loads of 10, 20 and then 22.
        scrollToEnd((fragments.findFragmentById(R.id.containerContest) as HashtagFragment).view!!.findViewById(R.id.recyclerView), 22)
    }

    @Test
    fun answersThatComeAfterLeavingAreDropped() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val discover = DiscoverFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, discover).commitNow()
        // Removed before its answers arrive, the fragment must take both callbacks without
        // throwing.
        host.supportFragmentManager.beginTransaction().remove(discover).commitNow()
        discover.onHomeLoadSuccess(Home(FeatureDiscover(arrayListOf()), arrayListOf(), arrayListOf()))
        discover.onHomeLoadFailure(FuelError(Exception("late"), Response(-1, ByteArray(0))))
    }
}

/*
 * Shows a discover screen that loads home data through HomePresenter and fills a banner pager plus
 * two embedded list fragments. onViewCreated sets up a shimmer loading state, and onResume calls
 * refresh, which checks connectivity and either asks the presenter for data or shows the offline
 * layout. The presenter answers through the HomeListener callbacks onHomeLoadSuccess or
 * onHomeLoadFailure, and both end in stopLoading, which swaps the shimmer for the real content.
 * Banner clicks and swipes are logged through mFirebaseAnalyticsManager, which is created in
 * onViewCreated, before onResume starts the first load.
 */
package com.galsalor.contest

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.facebook.shimmer.ShimmerFrameLayout
import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.R
import com.galsalor.analytics.BundleAnalytics
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.contest.adapter.BannerViewPagerAdapter
import com.galsalor.contest.listerner.BannerListener
import com.galsalor.contest.listerner.HomeListener
import com.galsalor.contest.presenter.HomePresenter
import com.galsalor.hashtag.HashtagActivity
import com.galsalor.hashtag.HashtagFragment
import com.galsalor.model.Hashtags
import com.galsalor.model.Home
import com.galsalor.utils.ConnectionUtils
import com.galsalor.utils.SnackbarUtils

import me.relex.circleindicator.CircleIndicator

/**
 * Implements HomeListener so the presenter created in refresh can hand results back to this
 * fragment.
 */
class DiscoverFragment : Fragment(), HomeListener {

    lateinit var accessToken: String

    /**
     * Rebuilt on each successful load; maps a container view id to the fragment placed into that
     * container.
     */
    private lateinit var viewFragment: HashMap<Int, Fragment>

    /**
     * Threshold for the hashtag list: more than this many hashtags makes the "see more" link
     * visible.
     */
    private val mAdapterSize = 4

    private lateinit var mFirebaseAnalyticsManager: FirebaseAnalyticsManager

    private val SCREEN_NAME: String = "discover"

    private val EVENT_HOME_FEATURES: String = "discover_features"

    private val EVENT_FEATURES_SWIPE: String = "discover_featuresswipe"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contest, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets this fragment take part in the host activity's options menu.
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Created here because the banner listeners set up later in setBanners log through it.
        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(context!!, activity!!)
        mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_NAME)

        setToolbar()

        this.view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            refresh()
        }

        // The first load starts with the shimmer shown and the refresh layout hidden; stopLoading
        // reverses this once a result or the offline state arrives.
        val shimmerLayout = this.view!!.findViewById<ShimmerFrameLayout>(R.id.shimmerContainer)
        shimmerLayout.visibility = View.VISIBLE
        shimmerLayout.startShimmer()

        val refreshLayout = this.view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        refreshLayout.visibility = View.GONE

        this.view!!.findViewById<TextView>(R.id.textTryAgain).setOnClickListener {
            // Turns the spinner on so the retry shows progress; stopLoading clears it again.
            this.view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
            refresh()
        }

    }

    private fun setToolbar() {
        val toolbar = view!!.findViewById<Toolbar>(R.id.toolbar)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        activity?.title = ""
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    /**
     * Runs on every resume, so coming back to this screen reloads the data, each time through a
     * new presenter.
     */
    private fun refresh() {
        val utils = ConnectionUtils()
        if (utils.isConnected(context)) {
            view!!.findViewById<LinearLayout>(R.id.layoutOffline).visibility = View.GONE
            view!!.findViewById<LinearLayout>(R.id.layoutOnline).visibility = View.VISIBLE

            HomePresenter(this).getHome()
        } else {
            view!!.findViewById<LinearLayout>(R.id.layoutOffline).visibility = View.VISIBLE
            view!!.findViewById<LinearLayout>(R.id.layoutOnline).visibility = View.GONE

            // Loading is ended here too, so the shimmer does not keep running while offline.
            stopLoading()
        }
    }

    /**
     * Places each fragment into the container whose id is its key, using the activity's fragment
     * manager; commitAllowingStateLoss avoids the exception a normal commit throws after the state
     * has been saved. isAdded is checked before each transaction because the host activity is
     * needed to build it.
     */
    private fun setFragments(fragments: HashMap<Int, Fragment>) {
        for (entry in fragments.entries) {
            if (isAdded) {
                activity!!.supportFragmentManager!!.beginTransaction()
                        .replace(
                                entry.key,
                                entry.value
                        )
                        .commitAllowingStateLoss()
            }
        }
    }

    private fun setBanners(banners: ArrayList<Hashtags>) {
        // An empty list hides both the pager and its indicator instead of showing an empty pager.
        if (banners.size > 0) {
            val adapter = BannerViewPagerAdapter(context!!, banners)
            adapter.setOnBanner(object : BannerListener {
                override fun onBannerClick(position: Int) {
                    val bundleAnalytics = BundleAnalytics(context!!)
                    val bundle = bundleAnalytics.setBundleHashtagFlow(banners.get(position))
                    mFirebaseAnalyticsManager.sendLogEvent(
                            EVENT_HOME_FEATURES, bundle
                    )

                    val intent = HashtagActivity.newIntent(context, banners.get(position), position)
                    context!!.startActivity(intent)
                }
            })
            view!!.findViewById<ViewPager>(R.id.pager).adapter = adapter
            // Clearing first stops listeners from piling up over repeated loads, which would log
            // each swipe more than once.
            view!!.findViewById<ViewPager>(R.id.pager).clearOnPageChangeListeners()
            view!!.findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                // Logs the banner that has just come into view, looked up by its position in the
                // same list the adapter shows.
                override fun onPageSelected(position: Int) {
                    val bundleAnalytics = BundleAnalytics(context!!)
                    val bundle = bundleAnalytics.setBundleHashtagFlow(banners.get(position))
                    mFirebaseAnalyticsManager.sendLogEvent(
                            EVENT_FEATURES_SWIPE, bundle
                    )
                }
            })
            // The indicator is bound after the adapter is set, so it reads the right page count.
            view!!.findViewById<CircleIndicator>(R.id.pageIndicator).setViewPager(view!!.findViewById<ViewPager>(R.id.pager))
        } else {
            view!!.findViewById<ViewPager>(R.id.pager).visibility = View.GONE
            view!!.findViewById<CircleIndicator>(R.id.pageIndicator).visibility = View.GONE
        }
    }

    override fun onHomeLoadSuccess(home: Home) {
        // The result arrives asynchronously and the view may already be gone, and every step below
        // needs it.
        if (view == null) return
        // Any exception while building the banners is caught, so the contests and hashtags below
        // still load.
        try {
            setBanners(home.feature.hashtags)
        } catch (ex: Exception) {

        }
        viewFragment = hashMapOf()
        viewFragment.put(R.id.layoutContent, PreviousFragment.newInstance(home.contests, false))
        viewFragment.put(R.id.layoutHashtag, HashtagFragment.newInstance(home.hashtags, false))
        setFragments(viewFragment)

        // For example, 5 hashtags shows the link, 0 hashtags hides the whole hashtag frame, and 1
        // to 4 leave both as the layout sets them.
        if (home.hashtags.size > mAdapterSize) {
            view!!.findViewById<TextView>(R.id.seemoreHashtag).visibility = View.VISIBLE
        } else if (home.hashtags.size == 0) {
            view!!.findViewById<FrameLayout>(R.id.layoutHashtag).visibility = View.GONE
        }

        // Opens the full contest list (flag true) over this screen and adds it to the back stack,
        // so Back returns here.
        view!!.findViewById<TextView>(R.id.seemoreContest).setOnClickListener {
            fragmentManager!!.beginTransaction()
                    .replace(R.id.containerContest, PreviousFragment.newInstance(home.contests, true))
                    .addToBackStack(null)
                    .commit()
        }
        view!!.findViewById<TextView>(R.id.seemoreHashtag).setOnClickListener {
            fragmentManager!!.beginTransaction()
                    .replace(R.id.containerContest, HashtagFragment.newInstance(home.hashtags, true))
                    .addToBackStack(null)
                    .commit()
        }

        stopLoading()
    }

    override fun onHomeLoadFailure(error: FuelError) {
        if (view == null) return
        // Loading is stopped before the message so the shimmer or spinner does not stay behind the
        // snackbar.
        stopLoading()
        val utils = SnackbarUtils()
        utils.toastHomeSnackbar(
                context!!, view!!.findViewById<FrameLayout>(R.id.rootview),
                getString(R.string.msg_failure_loading)
        )
    }

    /**
     * The shimmer check means the swap to content happens only once; later calls just clear the
     * pull-to-refresh spinner.
     */
    private fun stopLoading() {
        if (view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing) {
            view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
        }
        if (view!!.findViewById<ShimmerFrameLayout>(R.id.shimmerContainer).visibility == View.VISIBLE) {
            view!!.findViewById<ShimmerFrameLayout>(R.id.shimmerContainer).stopShimmer()
            view!!.findViewById<ShimmerFrameLayout>(R.id.shimmerContainer).visibility = View.GONE
            view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).visibility = View.VISIBLE
        }
    }
}

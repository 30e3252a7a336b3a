/*
 * Shows a contest's fresh videos in a two-column grid and loads more of them from a lazy-load
 * presenter as the user scrolls. newInstance puts the video list and contest into the arguments
 * bundle. onViewCreated reads them back, sets up analytics and then builds the list, so setAdapter
 * relies on the view and mVideoList already being set. The scroll listener and the click handlers
 * share mVideoList: new pages are appended to it, and adapter positions index into it. Each tap
 * logs an analytics event tagged with this tab's name before it opens the video player or the
 * uploader's profile.
 */
package com.galsalor.contest

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.EndlessRecyclerViewScrollListener
import com.galsalor.ItemOffsetDecoration
import com.galsalor.R
import com.galsalor.analytics.BundleAnalytics
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.contest.adapter.ContestFreshAdapter
import com.galsalor.contest.interfaces.ClipItemListener
import com.galsalor.contest.interfaces.VideoLazyloadListener
import com.galsalor.contest.presenter.ContestVideoLazyloadPresenter
import com.galsalor.login.UserLoginManager
import com.galsalor.model.Contest
import com.galsalor.model.ContestWithVideo
import com.galsalor.model.Video
import com.galsalor.user.UserActivity
import com.galsalor.view.ViewVideoActivity

class FreshContestFragment : Fragment(), ClipItemListener {
    // Analytics
    private val ARG_TAB_NAME = "new"
    private val SCREEN_NAME = "contest"
    private val EVENT_CONTEST_PROFILE = "contest_profile"
    private val EVENT_CONTEST_CLICK = "contest_click"

    /**
     * The adapter reads this same list and the player intent receives it, so appending here is
     * what makes new rows appear once the adapter is notified.
     */
    private lateinit var mVideoList: ArrayList<Video>
    private lateinit var mContest: Contest
    private lateinit var mFirebaseAnalyticsManager: FirebaseAnalyticsManager

    companion object {
        const val ARG_KEY_CONTEST = "fresh_contest:contest"
        const val ARG_KEY_VIDEO_LIST = "fresh_contest:video_list"

        /**
         * Because the data travels in the fragment arguments, it can be read again whenever the
         * view is created.
         */
        fun newInstance(videoList: ArrayList<Video>, contest: Contest): FreshContestFragment {
            val fragment = FreshContestFragment()
            val args = Bundle()
            args.putParcelableArrayList(ARG_KEY_VIDEO_LIST, videoList)
            args.putParcelable(ARG_KEY_CONTEST, contest)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_contest_fresh, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! calls mean the fragment must be built through newInstance, because a missing
        // arguments bundle throws here.
        mVideoList = arguments!!.getParcelableArrayList(ARG_KEY_VIDEO_LIST)
        mContest = arguments!!.getParcelable(ARG_KEY_CONTEST)
        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(context!!, activity!!)
        mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_NAME)
        setAdapter()
    }

    private fun setAdapter() {
        // The token is read once, when the list is built, and reused for every page request.
        val accessToken = UserLoginManager(context).accessToken
        val gridLayoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        val adapter = ContestFreshAdapter(mVideoList, this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = gridLayoutManager
        // Item offset decoration
        val decoration = ItemOffsetDecoration(context, R.dimen.grid_space_8)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(decoration)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        // Infinite Scroll
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
                .addOnScrollListener(object : EndlessRecyclerViewScrollListener(gridLayoutManager), VideoLazyloadListener {
                    // Each load-more builds a new presenter whose callback is this listener. The
                    // contest slug comes from the first video, so an empty list throws here. The
                    // count of items already shown is passed along with it.
                    override fun onLoadMore(page: Int, totalItemsCount: Int) {
                        ContestVideoLazyloadPresenter(this)
                                .getFreshLazyload(
                                        mVideoList[0].contest!!.slug,
                                        accessToken,
                                        totalItemsCount
                                )
                    }

                    override fun onVideoLazyloadSuccess(video: ContestWithVideo) {
                        if (adapter.equals(null)) {
                            setAdapter()
                        } else {
                            // The new range starts where the old list ended. If the list held 20
                            // videos and a page brings 10, the size becomes 30, so rows 20 to 29
                            // are announced as inserted.
                            mVideoList.addAll(video.fresh)
                            adapter.notifyItemRangeInserted(mVideoList.size - video.fresh.size, video.fresh.size)
                        }
                    }

                    // A failed page load leaves the list and the adapter unchanged.
                    override fun onVideoLazyloadFailure(error: FuelError) {}
                })
        // Adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).onFlingListener = null
        // Notify
        adapter.notifyDataSetChanged()
    }

    /**
     * Logs contest_click with the contest, the tapped video's slug and the tab name, then opens
     * the player with the whole list and the tapped position.
     */
    override fun onClick(position: Int) {
        val bundle = BundleAnalytics(context!!)
                .setBundleContestFlow(mContest, mVideoList[position].slug, ARG_TAB_NAME)
        mFirebaseAnalyticsManager.sendLogEvent(EVENT_CONTEST_CLICK, bundle)
        startActivity(ViewVideoActivity.newIntent(context, mVideoList, position, true))
    }

    /**
     * Logs contest_profile the same way, then opens the profile of the tapped video's user.
     */
    override fun onProfileClick(position: Int) {
        val bundle = BundleAnalytics(context!!)
                .setBundleContestFlow(mContest, mVideoList[position].slug, ARG_TAB_NAME)
        mFirebaseAnalyticsManager.sendLogEvent(EVENT_CONTEST_PROFILE, bundle)
        startActivity(UserActivity.newIntent(context, mVideoList[position].user.id))
    }
}

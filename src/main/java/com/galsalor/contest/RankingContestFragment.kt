/*
 * Shows a contest's ranked videos in a two-column grid, fetches more as the user scrolls, and
 * sends taps to the video viewer, a user profile or a reward popup, logging an analytics event for
 * each. newInstance packs the video list, the ongoing flag and the contest into the fragment
 * arguments. onViewCreated unpacks them before setAdapter runs, because the grid and the scroll
 * loader both read mVideoList. Later pages are appended to that same list, and every click handler
 * looks up its video by position in it.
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
import com.galsalor.contest.adapter.ContestTopAdapter
import com.galsalor.contest.interfaces.ClipItemListener
import com.galsalor.contest.interfaces.PopupRewardItemListener
import com.galsalor.contest.interfaces.VideoLazyloadListener
import com.galsalor.contest.popup.PopupRewardContest
import com.galsalor.contest.presenter.ContestVideoLazyloadPresenter
import com.galsalor.login.UserLoginManager
import com.galsalor.model.Contest
import com.galsalor.model.ContestWithVideo
import com.galsalor.model.Video
import com.galsalor.user.UserActivity
import com.galsalor.view.ViewVideoActivity
import kotlinx.android.synthetic.main.fragment_contest_with_ranking.*

class RankingContestFragment : Fragment(), ClipItemListener, PopupRewardItemListener {

    // Filled from the arguments in onViewCreated and grown by lazy loading; adapter positions
    // index into it.
    private lateinit var mVideoList: ArrayList<Video>
    private lateinit var mContest: Contest
    private lateinit var mFirebaseAnalyticsManager: FirebaseAnalyticsManager
    // Passed to the adapter and to the analytics bundles, and chooses between the ongoing and
    // ended profile events in eventName.
    var mIsOnGoing: Boolean = true

    private val EVENT_CONTEST_PROFILE = "contest_profile"
    private val EVENT_CONTESTENDED_PROFILE = "contestended_profile"
    private val EVENT_CONTESTENDED_CLICKREWARDS = "contestended_clickrewards"
    private val SCREEN_NAME = "contest"
    private val ARG_TAB_NAME = "hit"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_contest_with_ranking, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The !! throws if the arguments bundle is absent, which happens when the fragment is
        // created without newInstance.
        mVideoList = arguments?.getParcelableArrayList<Video>(ARG_KEY_VIDEO_LIST)!!
        mIsOnGoing = arguments?.getBoolean(ARG_IS_ONGOING)!!
        mContest = arguments?.getParcelable<Contest>(ARG_KEY_CONTEST)!!

        // Created before setAdapter, since the click handlers wired there send events through it.
        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(context!!, activity!!)
        mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_NAME)

        setAdapter()
    }

    private fun setAdapter() {
        val userLoginManager = UserLoginManager(context)
        val accessToken = userLoginManager.getAccessToken()
        // Two columns; the same layout manager is handed to the endless scroll listener so it can
        // count the loaded items.
        val layoutManager : GridLayoutManager = GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        val itemDecoration: ItemOffsetDecoration = ItemOffsetDecoration(getContext(), com.galsalor.R.dimen.grid_space_8)
        recyclerView.addItemDecoration(itemDecoration)
        val adapter = ContestTopAdapter(mVideoList, this, this, mIsOnGoing)
        recyclerView.setNestedScrollingEnabled(false)

        // The listener also serves as the presenter's callback, so a fetched page arrives in
        // onVideoLazyloadSuccess on this object.
        recyclerView.addOnScrollListener(object :
            EndlessRecyclerViewScrollListener(layoutManager), VideoLazyloadListener {
            // The contest slug comes from the first video in the list, so at least one video whose
            // contest is set must already be loaded.
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                // Next batch of top videos, offset by the loaded count
                ContestVideoLazyloadPresenter(this).getTopLazyload(
                    mVideoList.get(0).contest!!.slug,
                    accessToken,
                    totalItemsCount
                )
            }

            override fun onVideoLazyloadSuccess(video: ContestWithVideo) {
                if (adapter.equals(null)) {
                    setAdapter()
                } else {
                    mVideoList.addAll(video.top)
                    // The insert range starts at the old size. For example, with 20 videos loaded
                    // and a batch of 10, the list grows to 30 and items 20 to 29 are announced as
                    // inserted.
                    adapter.notifyItemRangeInserted(mVideoList.size - video.top.size, video.top.size)
                }
            }

            override fun onVideoLazyloadFailure(error: FuelError) {

            }
        })
        recyclerView.adapter = adapter
        recyclerView.onFlingListener = null
        adapter.notifyDataSetChanged()
    }

    // Logs the tap, then opens the viewer with the whole list and the tapped index so playback can
    // continue through the ranking.
    override fun onClick(position: Int) {
        val bundle = BundleAnalytics(this.context!!).setBundleContestFlowRanking(mContest, mVideoList[position].slug, ARG_TAB_NAME, mVideoList[position].reward?.type, mIsOnGoing)
        mFirebaseAnalyticsManager.sendLogEvent(eventName(), bundle)

        startActivity(ViewVideoActivity.newIntent(getContext(), mVideoList, position, true))
    }

    // Logs the same event as a video tap, then opens the profile of the video's user by id.
    override fun onProfileClick(position: Int) {
        val bundle = BundleAnalytics(this.context!!).setBundleContestFlowRanking(mContest, mVideoList[position].slug, ARG_TAB_NAME, mVideoList[position].reward?.type, mIsOnGoing)
        mFirebaseAnalyticsManager.sendLogEvent(eventName(), bundle)

        startActivity(UserActivity.newIntent(getContext(), mVideoList[position].user.id))
    }

    // Only videos that carry a reward log the click and show the reward popup; taps on other
    // videos do nothing.
    override fun onItemClick(position: Int) {
        if (mVideoList[position].reward == null) {
        } else {
            val bundle = BundleAnalytics(this.context!!).setBundleContestFlowRanking(mContest, mVideoList[position].slug, ARG_TAB_NAME, mVideoList[position].reward?.type, mIsOnGoing)
            mFirebaseAnalyticsManager.sendLogEvent(EVENT_CONTESTENDED_CLICKREWARDS, bundle)

            PopupRewardContest.newInstance(mVideoList[position].contest!!.title, mVideoList[position].reward).show(fragmentManager, "popup_reward")
        }
    }

    // For example, mIsOnGoing set to false selects "contestended_profile".
    private fun eventName(): String = when(mIsOnGoing) {
        true -> EVENT_CONTEST_PROFILE
        else -> EVENT_CONTESTENDED_PROFILE
    }

    companion object {
        const val ARG_IS_ONGOING = "ranking_contest:isOnGoing"
        const val ARG_KEY_CONTEST = "ranking_contest:contest"
        const val ARG_KEY_VIDEO_LIST = "ranking_contest:video_list"

        /**
         * The argument keys written here are the ones onViewCreated reads back.
         */
        fun newInstance(videoList: ArrayList<Video>, isOnGoing: Boolean, contest: Contest): RankingContestFragment {
            return RankingContestFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList(ARG_KEY_VIDEO_LIST, videoList)
                    putBoolean(ARG_IS_ONGOING, isOnGoing)
                    putParcelable(ARG_KEY_CONTEST, contest)
                }
            }
        }
    }
}

/*
 * Shows a contest's hot clips as a vertical list that snaps one page at a time, using the video
 * list and contest passed in as fragment arguments by newInstance. onViewCreated reads those
 * arguments and then calls setAdapter, which wires the adapter, an endless-scroll listener and the
 * snap helper. It then sets up analytics. When scrolling nears the end, a lazy-load presenter
 * fetches more hot clips, and they are appended to the shared mVideoList. mPosition tracks the
 * last snapped page, which is replayed when the tab becomes visible or the video viewer returns,
 * and released on stop or when hidden.
 */
package com.galsalor.contest

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.EndlessRecyclerViewScrollListener
import com.galsalor.R
import com.galsalor.analytics.BundleAnalytics
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.contest.adapter.ContestHotAdapter
import com.galsalor.contest.interfaces.ClipItemListener
import com.galsalor.contest.interfaces.VideoLazyloadListener
import com.galsalor.contest.presenter.ContestVideoLazyloadPresenter
import com.galsalor.login.UserLoginManager
import com.galsalor.model.Contest
import com.galsalor.model.ContestWithVideo
import com.galsalor.model.Video
import com.galsalor.user.UserActivity
import com.galsalor.view.ViewVideoActivity
import kotlinx.android.synthetic.main.fragment_contest_hot.*

class HotContestFragment : Fragment(), ClipItemListener {

    // The same list instance is shared with the adapter, analytics and the viewer intent; lazy
    // loads append to it in place so adapter positions keep matching list indices.
    private lateinit var mVideoList: ArrayList<Video>
    private lateinit var mContest: Contest
    // Marks the video viewer launch so onActivityResult can tell its return apart and replay the
    // snapped clip.
    private val hotRequestCode = 101
    private var mAdapter: ContestHotAdapter? = null
    // Page index the snap helper last settled on; starts at 0, the first clip.
    private var mPosition: Int = 0
    private lateinit var mFirebaseAnalyticsManager: FirebaseAnalyticsManager

    companion object {
        const val ARG_KEY_VIDEO_LIST = "hot_contest:video_list"
        const val ARG_KEY_CONTEST    = "hot_contest:contest"

        /**
         * Stores both values under the ARG_KEY constants so they survive fragment recreation;
         * onViewCreated reads them back with the same keys.
         */
        fun newInstance(videoList: java.util.ArrayList<Video>, contest: Contest): HotContestFragment {
            val fragment = HotContestFragment()
            val args = Bundle()
            args.putParcelableArrayList(ARG_KEY_VIDEO_LIST, videoList)
            args.putParcelable(ARG_KEY_CONTEST, contest)
            fragment.arguments = args
            return fragment
        }
    }

    private val SCREEN_NAME = "contest"
    private val EVENT_CONTEST_PROFILE = "contest_profile"
    private val EVENT_CONTEST_CLICK = "contest_click"
    private val EVENT_CONTEST_SWIPEPREVIEW = "contest_swipepreview"
    private val ARG_TAB_NAME = "hot"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contest_hot, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both arguments are required; a fragment created without newInstance fails at the
        // non-null assertion here.
        mVideoList = arguments!!.getParcelableArrayList(ARG_KEY_VIDEO_LIST)
        mContest = arguments!!.getParcelable(ARG_KEY_CONTEST)

        setAdapter()

        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(context!!, activity!!)
        mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_NAME)
    }

    override fun onStop() {
        // Lets the adapter release its snapped view before the fragment stops.
        mAdapter?.releaseSnapView()
        super.onStop()
    }

    private fun setAdapter() {

        // The token is read once here and captured by the scroll listener, so every later
        // load-more request reuses it.
        val userLoginManager = UserLoginManager(context)
        val accessToken = userLoginManager.getAccessToken()
        mAdapter = ContestHotAdapter(mVideoList, this, context!!)

        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager

        recyclerView.isNestedScrollingEnabled = true

        // The anonymous object is both the scroll listener and the presenter's callback, so each
        // lazy-load result returns to the listener that requested it.
        recyclerView.addOnScrollListener( object : EndlessRecyclerViewScrollListener(layoutManager), VideoLazyloadListener {

            override fun onLoadMore(currPage: Int, totalItemsCount: Int) {

                // The current item count serves as the offset: with 10 clips loaded, the request
                // asks for hot clips after those 10, using the first clip's contest slug.
                ContestVideoLazyloadPresenter(this)
                    .getHotLazyload(mVideoList[0].contest!!.slug, accessToken, totalItemsCount)
            }

            override fun onVideoLazyloadSuccess(video: ContestWithVideo) {
                if(mAdapter!!.equals(null)) {
                    setAdapter()
                } else {
                    mVideoList.addAll(video.hot)
                    // The insert starts at the old size: with 10 clips and 5 new ones, positions
                    // 10 through 14 are announced as inserted.
                    mAdapter?.notifyItemRangeInserted(mVideoList.size - video.hot.size, video.hot.size)
                }
            }

            override fun onVideoLazyloadFailure(error: FuelError) {
            }
        })

        recyclerView.adapter = mAdapter
        // SnapHelper.attachToRecyclerView throws if another fling listener is already set, so it
        // is cleared first.
        recyclerView.onFlingListener = null
        snapHelper(mAdapter!!).attachToRecyclerView(recyclerView)
        mAdapter?.notifyDataSetChanged()
    }

    // Logs swipe previews and plays the clip that the list snaps to
    private fun snapHelper(adapter: ContestHotAdapter): PagerSnapHelper {
        return object : PagerSnapHelper() {
            override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager?, velocityX: Int, velocityY: Int): Int {
                // The parent snap helper picks the target page from the fling velocity.
                val position = super.findTargetSnapPosition(layoutManager, velocityX, velocityY)

                // Single-clip lists log no swipe-preview event.
                if(adapter.itemCount > 1) {
                    val bundle = BundleAnalytics(context!!).setBundleVideo(mContest, mVideoList[position].slug)
                    mFirebaseAnalyticsManager.sendLogEvent(EVENT_CONTEST_SWIPEPREVIEW, bundle)
                }

                if (position < adapter.itemCount) {
                    // Playback is triggered only when the target page changes, so a fling that
                    // settles back on the same page leaves the current clip alone.
                    if (mPosition != position) {
                        snapView(position, false)
                        mPosition = position
                    }
                }
                return position
            }
        }
    }

    private fun snapView(snapPosition: Int, isFromOtherPage: Boolean) {
        // Visibility hints and activity results can arrive when no view exists, and the
        // recyclerView lookup below depends on it.
        if (view == null) return
        // The holder is null when that page is not currently laid out; the adapter receives the
        // null as is.
        val viewHolder: ContestHotAdapter.ViewHolder? = recyclerView.findViewHolderForAdapterPosition(snapPosition) as ContestHotAdapter.ViewHolder?
        mAdapter?.snapView(snapPosition, isFromOtherPage, viewHolder)
    }

    override fun onClick(position: Int) {
        val bundle = BundleAnalytics(context!!).setBundleContestFlow(mContest, mVideoList[position].slug, ARG_TAB_NAME)
        mFirebaseAnalyticsManager.sendLogEvent(EVENT_CONTEST_CLICK, bundle)
        // The viewer gets the whole list plus the tapped index, and its result comes back under
        // hotRequestCode.
        startActivityForResult(ViewVideoActivity.newIntent(getContext(), mVideoList, position, true), hotRequestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == hotRequestCode) {
            // The true flag marks a return from another screen, as opposed to a swipe.
            snapView(mPosition, true)
        }
    }

    override fun onProfileClick(position: Int) {
        val bundle = BundleAnalytics(context!!).setBundleContestFlow(mContest, mVideoList[position].slug, ARG_TAB_NAME)
        mFirebaseAnalyticsManager.sendLogEvent(EVENT_CONTEST_PROFILE, bundle)
        startActivity(UserActivity.newIntent(getContext(), mVideoList[position].user.id))
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisibleToUser) {
            // On a tab switch, becoming visible replays the last snapped page, and becoming hidden
            // releases it.
            snapView(mPosition,true)
        } else {
            mAdapter?.releaseSnapView()
        }
    }
}

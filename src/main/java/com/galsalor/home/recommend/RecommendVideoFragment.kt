/*
 * Shows a vertically paged feed of recommended videos, one per screen, fetched with the user's
 * access token and extended page by page as the user scrolls. onViewCreated starts the first fetch
 * through refresh(). onRecommendLoadSuccess stores the list in mVideoList, and setAdapterVideo
 * then wires a PlayerAdapter onto the RecyclerView, plus a PagerSnapHelper for vertical paging and
 * an ItemTouchHelper for horizontal swipes. mVideoList, mPosition and mLayoutPosition are shared
 * by the snap, swipe and click handlers, which index the list by adapter position and log
 * analytics events. A 401 on loading drops the login state and retries with a temporary user
 * token; sharing runs through a chooser whose return triggers a share counter and, for logged-in
 * users, a daily achievement claim.
 */
package com.galsalor.home.recommend

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.ShareCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.EndlessRecyclerViewScrollListener
import com.galsalor.MainActivity
import com.galsalor.R
import com.galsalor.SwipeController
import com.galsalor.analytics.BundleAnalytics
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.comment.VideoCommentFragment
import com.galsalor.config.ConfigsManager
import com.galsalor.contest.ContestActivity
import com.galsalor.contest.interfaces.ContestWithVideoListener
import com.galsalor.contest.presenter.ContestPresenter
import com.galsalor.hashtag.HashtagActivity
import com.galsalor.login.LoginPopup
import com.galsalor.login.UserLoginManager
import com.galsalor.model.AchieveResponse
import com.galsalor.model.ContestWithVideo
import com.galsalor.model.Counter
import com.galsalor.model.Hashtags
import com.galsalor.model.Token
import com.galsalor.model.UserProfile
import com.galsalor.model.Video
import com.galsalor.report.ReportVideoBottomMenu
import com.galsalor.reward.AchievementListener
import com.galsalor.reward.AchievementPopup
import com.galsalor.reward.AchievementPresenter
import com.galsalor.share.ShareCountListener
import com.galsalor.share.ShareCountPresenter
import com.galsalor.tutorial.LogInFirstTimeFragment
import com.galsalor.tutorial.SwipeVerticalTutorialFragment
import com.galsalor.tutorial.TutorialFirstTimeManager
import com.galsalor.user.UserActivity
import com.galsalor.user.UserProfileListener
import com.galsalor.user.UserProfilePresenter
import com.galsalor.user.temp.TempUserListener
import com.galsalor.user.temp.TempUserManager
import com.galsalor.user.temp.TempUserPresenter
import com.galsalor.utils.ConnectionUtils
import com.galsalor.utils.SnackbarUtils
import com.galsalor.utils.TextUtils
import com.galsalor.view.PlayerAdapter
import com.galsalor.view.PlayerViewListener
import com.galsalor.view.PopupNotEnoughCoin

import java.util.ArrayList

/**
 * Implements the listener interfaces of each presenter and of the player views, so network results
 * and item clicks all come back into this fragment as callbacks.
 */
class RecommendVideoFragment : Fragment(), RecommendPresenter.RecommendListener,
    PlayerViewListener, AchievementListener, ShareCountListener, ContestWithVideoListener, TempUserListener {

    /**
     * Holds login state, access token, owner id and the cached coin count; it is created in
     * onViewCreated, so every handler below expects that to have run.
     */
    private lateinit var manager: UserLoginManager
    private lateinit var tempManager: TempUserManager
    private var mRequestCode: Int = 0
    /**
     * Offset sent with lazy-load requests; starts at 0 and is set by onLoadMore to the adapter's
     * total item count.
     */
    private var mLoadingItem = 0
    /**
     * Set when this fragment starts the profile or contest activity, so onResume restarts the
     * player once on return and then clears it.
     */
    private var isReturns = false
    /**
     * Coins needed to send one shake, read from ConfigsManager; compared first against the cached
     * coin count and then against a freshly fetched one.
     */
    private var mCoinToShake = 0
    /**
     * Backing list handed to PlayerAdapter; lazy loads append to it in place, and every
     * position-based handler below indexes it directly by adapter position.
     */
    internal lateinit var mVideoList: ArrayList<Video>
    internal var mAdapter: PlayerAdapter? = null
    /**
     * Index of the currently snapped video; used to tell next from previous swipes and to restore
     * the scroll position each time the adapter is rebuilt.
     */
    private var mPosition: Int = 0
    /**
     * Remembered at share time so onActivityResult can find the shared video after the chooser
     * returns.
     */
    private var sharingPosition: Int = 0
    private lateinit var mFirebaseAnalyticsManager: FirebaseAnalyticsManager

    /**
     * Request code for the share chooser; onActivityResult reacts only to this value.
     */
    private val SHARE_CODE: Int = 1
    /**
     * Detail overlay state of the current item: 1 means details are shown, 0 hidden. A left swipe
     * at 1 opens the profile and at 0 shows details; a right swipe at 1 hides them. Reset to 1
     * whenever a new item snaps into place.
     */
    private var mLayoutPosition = 1
    /**
     * Built once on first use, so each call to setAdapterVideo reattaches the same ItemTouchHelper
     * instead of creating another.
     */
    private val mSwipeHelper: ItemTouchHelper by lazy { snapHelperHorizontal() }

    /**
     * Screen name for analytics; also passed to the report menu.
     */
    private val SCREEN_NAME = "recommend"

    /**
     * Analytics event names logged through FirebaseAnalyticsManager by the handlers below.
     */
    private val EVENT_VIDEO_SHAKE = "recommend_shake"
    private val EVENT_VIDEO_SHARE = "recommend_share"
    private val EVENT_VIDEO_COMMENT = "recommend_comment"
    private val EVENT_VIDEO_CLICKPROFILE = "recommend_clickprofile"
    private val EVENT_SWIPENEXT = "recommend_swipenext"
    private val EVENT_SWIPEPREVIOUS = "recommend_swipeprevious"
    private val EVENT_SWIPEPROFILE = "recommend_swipeprofile"
    private val EVENT_SWIPEHIDE = "recommend_swipehide"
    private val EVENT_SWIPESHOW = "recommend_swipeshow"

    private val EVENT_HASHTAG_CLICK = "recommend_hashtagclick"

    /**
     * Sent with every request; starts as the login manager's token and is replaced by the
     * temporary user's token after a 401.
     */
    private lateinit var accessToken: String
    /**
     * Slug of the most recently snapped or shared video; the share counter in onActivityResult
     * reads it, so onSharing must have set it first.
     */
    private lateinit var mVideoSlug: String
    private var mContestSlug: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_recommend_video, container, false)
    }

    /**
     * The managers and token are set up before refresh() and setTutorial(), because refresh sends
     * accessToken and the tutorial choice reads manager.isLogin.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        manager = UserLoginManager(context)
        tempManager = TempUserManager(context)
        accessToken = manager.accessToken

        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(context!!, activity!!)
        mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_NAME)

        val swipeLayout = requireView().findViewById(R.id.refreshLayout) as SwipeRefreshLayout
        // Pull-to-refresh releases the adapter's snapped view before reloading and hides the
        // spinner right away instead of waiting for the result.
        swipeLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                mAdapter?.releaseSnapView()
                refresh()
                requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
            }
        })

        refresh()
        setTutorial()
        // Refreshes the cached coin count in the background so the first shake check compares
        // against a server value; a failed fetch keeps the old count.
        recheckCoinBeforeSendShake()
        mCoinToShake = ConfigsManager(context).configCoinsRate
        // The retry button on the offline screen shows the spinner and reloads; the load callbacks
        // clear the spinner again.
        requireView().findViewById<TextView>(R.id.textTryAgain).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
                refresh()
            }
        })
    }

    /**
     * Requests recommendations only when connected; otherwise it swaps the list for the offline
     * layout and sends nothing, leaving the retry button or pull-to-refresh as the way back.
     */
    private fun refresh() {
        if (ConnectionUtils().isConnected(context)) {
            requireView().findViewById<RecyclerView>(R.id.recyclerViewVideo).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layoutOffline).visibility = View.GONE
            RecommendPresenter(this).getRecommend(accessToken)
        } else {
            requireView().findViewById<RecyclerView>(R.id.recyclerViewVideo).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.layoutOffline).visibility  = View.VISIBLE
        }
    }

    /**
     * While TutorialFirstTimeManager reports first use, logged-in users get the vertical swipe
     * tutorial and others the login prompt. It is also called on every scroll state change, so it
     * replaces the tutorial fragment again each time while the flag holds.
     */
    private fun setTutorial() {
        if (TutorialFirstTimeManager(context).isFirstTime) {
            requireView().findViewById<FrameLayout>(R.id.tutorialContainer).visibility = View.VISIBLE
            if (manager.isLogin) {
                fragmentManager!!
                    .beginTransaction()
                    .replace(R.id.tutorialContainer, SwipeVerticalTutorialFragment())
                    .addToBackStack(null)
                    .commit()
            } else {
                fragmentManager!!
                    .beginTransaction()
                    .replace(R.id.tutorialContainer, LogInFirstTimeFragment())
                    .addToBackStack(null)
                    .commit()
            }
        }
    }

    private fun recheckCoinBeforeSendShake() {
        val listener = object : UserProfileListener {
            override fun onLoadUserProfileSuccess(profile: UserProfile) {
                manager.setCurrentCoins(profile.coins)
            }

            override fun onLoadUserProfileFailure(error: FuelError) {
            }
        }
        UserProfilePresenter(listener).getUserProfile(accessToken)
    }

    /**
     * Replays only when returning from an activity this fragment started, not on every resume.
     */
    override fun onResume() {
        super.onResume()
        if (isReturns) {
            mAdapter?.replayPlayer()
            isReturns = false
        }
    }

    /**
     * Pausing in onStop keeps playback from running while the screen is hidden; onDestroy then
     * releases the snapped view.
     */
    override fun onStop() {
        super.onStop()
        mAdapter?.pausePlayer()
    }

    override fun onDestroy() {
        super.onDestroy()
        mAdapter?.releaseSnapView()
    }


    /**
     * Replaces the list with fresh results. If the remembered position lies beyond the new list,
     * for example mPosition 12 with 10 videos, it first fetches more from offset mLoadingItem and
     * builds the adapter in the callback. Otherwise it builds the adapter at once, but only while
     * the fragment is attached.
     */
    override fun onRecommendLoadSuccess(video: ArrayList<Video>) {
        // Uses view?. because the result can arrive after the view has been destroyed.
        view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isRefreshing = false
        mVideoList = video
        val listener = object : RecommendLazyloadPresenter.RecommendLazyloadListener{
            override fun onRecommendLazyloadSuccess(video: ArrayList<Video>) {
                if (mAdapter == null) {
                    setAdapterVideo()
                } else {
                    mVideoList.addAll(video)
                    // The insert starts at the old size: with 10 items and a page of 5, the size
                    // becomes 15 and the range is 10 to 14.
                    mAdapter?.notifyItemRangeInserted(mVideoList.size - video.size, video.size)
                    setAdapterVideo()
                }
            }
            override fun onRecommendLazyloadFailure(error: FuelError) {
            }
        }
        if (mPosition > mVideoList.size-1){
            RecommendLazyloadPresenter(listener).getRecommendLazyload(accessToken, mLoadingItem)
        }else if (isAdded) {
            setAdapterVideo()
        }
    }

    /**
     * Builds a new adapter on every call, clears old scroll listeners first so repeated calls
     * don't stack them, restores mPosition, and starts playback only if the fragment is the
     * visible page.
     */
    private fun setAdapterVideo() {
        mAdapter = PlayerAdapter(
            context!!,
            mVideoList,
            this,
            PlayerAdapter.TYPE_HOME_VIDEO,
            true,
            mFirebaseAnalyticsManager
        )
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewVideo).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerViewVideo).isNestedScrollingEnabled = true
        requireView().findViewById<RecyclerView>(R.id.recyclerViewVideo).clearOnScrollListeners()

        // On any scroll state change it pops the back stack, closing a comment panel or tutorial
        // added with addToBackStack, clears the comment flag, hides the keyboard and re-runs
        // setTutorial. Errors from popBackStack are swallowed.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewVideo).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                try {
                    fragmentManager!!.popBackStack()
                    MainActivity.isCommentLayoutShow = false
                } catch (e: Exception) {

                }
                val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(recyclerView.windowToken, 0)
                setTutorial()
            }
        })


        // The endless listener doubles as the lazy-load callback. onLoadMore uses the current item
        // count as the offset, so a feed of 20 asks for items starting at 20.
        val endlessScrollListener = object : EndlessRecyclerViewScrollListener(layoutManager),
            RecommendLazyloadPresenter.RecommendLazyloadListener {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                mLoadingItem = totalItemsCount
                RecommendLazyloadPresenter(this).getRecommendLazyload(accessToken, mLoadingItem)
            }

            // Unlike the callback in onRecommendLoadSuccess, this one only appends and notifies,
            // keeping the current adapter and scroll position.
            override fun onRecommendLazyloadSuccess(video: ArrayList<Video>) {
                if (mAdapter == null) {
                    setAdapterVideo()
                } else {
                    mVideoList.addAll(video)
                    mAdapter?.notifyItemRangeInserted(mVideoList.size - video.size, video.size)
                }
            }
            override fun onRecommendLazyloadFailure(error: FuelError) {
            }
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerViewVideo).addOnScrollListener(endlessScrollListener)

        requireView().findViewById<RecyclerView>(R.id.recyclerViewVideo).adapter = mAdapter
        // Clears the fling listener left by the previous PagerSnapHelper; attachToRecyclerView
        // throws IllegalStateException if one is already set.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewVideo).onFlingListener = null
        snapHelperVertical(mAdapter!!).attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.recyclerViewVideo))
        mSwipeHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.recyclerViewVideo))
        mAdapter?.notifyDataSetChanged()
        requireView().findViewById<RecyclerView>(R.id.recyclerViewVideo).scrollToPosition(mPosition)

        // userVisibleHint is false while a pager shows another page, so playback waits for
        // setUserVisibleHint.
        if (userVisibleHint) {
            mAdapter?.replayPlayer()
        }
    }

    /**
     * Returns early when the view is gone, since the callback can outlive it. A 401 marks the user
     * logged out and fetches a temporary user token, whose success callback reloads the feed; any
     * other error shows a snackbar.
     */
    override fun onRecommendLoadFailure(error: FuelError) {
        if (view == null) return
        if (requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
        }
        if (error.response.statusCode == 401) {
            manager.isLogin = false
            TempUserPresenter(this).getTempUser()
        } else {
            SnackbarUtils().toastHomeSnackbar(
                context!!,
                requireView().findViewById<LinearLayout>(R.id.rootview),
                getString(R.string.msg_failure_loading)
            )
        }
    }

    /**
     * Stores the temporary token and reloads with it; later requests from this fragment also use
     * it through accessToken.
     */
    override fun onGetTempUserSuccess(token: Token) {
        tempManager.setAccessToken(token.access)
        accessToken = token.access
        RecommendPresenter(this@RecommendVideoFragment).getRecommend(token.access)
    }

    override fun onGetTempUserFailure(error: FuelError) {

    }

    /**
     * Analytics bundles here and below use the video's contest when present, else its first
     * hashtag, so each video is expected to carry a contest or at least one hashtag.
     */
    private fun snapHelperHorizontal(): ItemTouchHelper {
        val swipeLayoutDetailController = object : SwipeController.SwipeLayoutDetail {
            override fun leftSwipe(position: Int) {
                if (mLayoutPosition == 1) {
                    val bundle= when {
                        mVideoList[position].contest != null -> BundleAnalytics(context!!).setBundleVideoUser(
                            mVideoList[position].contest!!,
                            mVideoList[position].user.id
                        )
                        else -> BundleAnalytics(context!!).setBundleVideoUser(
                            mVideoList[position].hashtags!![0],
                            mVideoList[position].user.id
                        )
                    }
                    mFirebaseAnalyticsManager.sendLogEvent(EVENT_SWIPEPROFILE, bundle)
                    val intent = UserActivity.newIntent(context, mVideoList[position].user.id)
                    startActivity(intent)
                    isReturns = true
                } else if (mLayoutPosition == 0) {
                    sendBundleVideoEventAnalytics(position, EVENT_SWIPESHOW)
                    swipeToShowDetail(position)
                    mLayoutPosition = 1
                }
            }

            // The hide event is logged on every right swipe, but details are hidden only when they
            // are currently shown.
            override fun rightSwipe(position: Int) {
                sendBundleVideoEventAnalytics(position,  EVENT_SWIPEHIDE)
                if (mLayoutPosition == 1){
                    swipeToHideDetail(position)
                    mLayoutPosition = 0
                }
            }
        }
        return ItemTouchHelper(SwipeController(swipeLayoutDetailController))
    }

    /**
     * Hooks the snap decision to track paging. Targets outside mVideoList, such as
     * RecyclerView.NO_POSITION (-1), pass straight through. An in-range target that differs from
     * mPosition logs next or previous, resets the detail state, snaps the view, replays the player
     * and then becomes mPosition. Example: with mPosition 3, target 4 logs swipenext, while target
     * 3 changes nothing.
     */
    private fun snapHelperVertical(adapter: PlayerAdapter): PagerSnapHelper {
        return object : PagerSnapHelper() {
            override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager?, velocityX: Int, velocityY: Int): Int {
                val snapPosition = super.findTargetSnapPosition(layoutManager, velocityX, velocityY)
                if (snapPosition !in mVideoList.indices) return snapPosition
                mVideoSlug = mVideoList[snapPosition].slug
                if (adapter.itemCount > 1 && snapPosition < adapter.itemCount) {
                    if (snapPosition < mPosition) {
                        sendBundleVideoEventAnalytics(snapPosition, EVENT_SWIPEPREVIOUS)
                    } else if (snapPosition > mPosition) {
                        sendBundleVideoEventAnalytics(snapPosition, EVENT_SWIPENEXT)
                    }
                }

                if (snapPosition < adapter.itemCount && mPosition != snapPosition) {
                    mLayoutPosition = 1
                    snapView(snapPosition)
                    mAdapter?.replayPlayer()
                    mPosition = snapPosition
                }
                return snapPosition
            }
        }
    }

    /**
     * Returns silently when no view holder is laid out for that position yet.
     */
    internal fun snapView(snapPosition: Int) {
        val holder = view?.findViewById<RecyclerView>(R.id.recyclerViewVideo)?.findViewHolderForAdapterPosition(snapPosition) as PlayerAdapter.ViewHolder? ?: return
        mAdapter?.snapView(snapPosition, true, holder)

    }

    /**
     * These casts are non-null, so the swiped or clicked position must have a bound view holder.
     */
    private fun swipeToHideDetail(position: Int){
        val holder = requireView().findViewById<RecyclerView>(R.id.recyclerViewVideo).findViewHolderForAdapterPosition(position) as PlayerAdapter.ViewHolder
        mAdapter?.hideDetail(holder)
    }

    private fun swipeToShowDetail(position: Int){
        val holder = requireView().findViewById<RecyclerView>(R.id.recyclerViewVideo).findViewHolderForAdapterPosition(position) as PlayerAdapter.ViewHolder
        mAdapter?.showDetail(holder)
    }

    private fun clickToSendShake(position: Int){
        val holder = requireView().findViewById<RecyclerView>(R.id.recyclerViewVideo).findViewHolderForAdapterPosition(position) as PlayerAdapter.ViewHolder
        mAdapter?.clickToSendShake(holder, position)
    }

    override fun onClickClose() {
        activity?.onBackPressed()
    }

    /**
     * Fetches the full contest first; ContestActivity opens in onContestLoadSuccess. Expects the
     * video to belong to a contest.
     */
    override fun onClickContest(position: Int) {
        mContestSlug = mVideoList[position].contest!!.slug
        ContestPresenter(this).getContest(mContestSlug, accessToken)
    }

    /**
     * For a contest video, the ban target is the contest and contestBanned carries its isEnd flag;
     * otherwise the first hashtag is the target and the flag is false.
     */
    override fun onClickReport(position: Int) {
        val banSlug: String
        val bannedName: String
        val contestBanned: Boolean

        if (mVideoList[position].contest != null) {
            banSlug = mVideoList[position].contest!!.slug
            bannedName = mVideoList[position].contest!!.title
            contestBanned = mVideoList[position].contest!!.isEnd
        }else{
            banSlug = mVideoList[position].hashtags!![0].id
            bannedName = mVideoList[position].hashtags!![0].hashtag
            contestBanned = false
        }

        ReportVideoBottomMenu(
            activity,
            mVideoList[position].slug,
            banSlug,
            bannedName,
            SCREEN_NAME,
            contestBanned,
            true,
            RecommendReportClickHandler(this, position)
        )
    }

    override fun onContestLoadSuccess(contest: ContestWithVideo) {
        ContestActivity.setFromDeeplink(false)
        startActivity(ContestActivity.newIntent(context, contest.contest))
        isReturns = true
    }

    override fun onContestLoadFailure(error: FuelError) {

    }

    /**
     * A logged-in user shaking their own video gets no response. With enough cached coins the
     * shake goes out at once; otherwise the profile is refetched before deciding, in case the
     * cache is stale. Logged-out users get the login popup.
     */
    override fun onClickToShakes(video: Video, position: Int) {
        if (manager.isLogin && manager.ownerUserId != video.user.id){
            if (manager.currentCoins >= mCoinToShake) {
                clickToSendShake(position)
                sendShakeAnalytics(position)
            } else {
                remindUserCurrentCoin(position)
            }
        } else if (!manager.isLogin) {
            LoginPopup.newInstance(LoginPopup.POPUP_SHAKES, video.user.name).show(fragmentManager, "popup_login")
        }
    }

    /**
     * Example: a cost of 5 with 3 cached coins triggers a refetch; if the server reports 7, the
     * shake is sent and the cache updated, otherwise the not-enough-coins popup shows. A failed
     * fetch does nothing.
     */
    private fun remindUserCurrentCoin(position: Int) {
        val listener = object : UserProfileListener {
            override fun onLoadUserProfileSuccess(profile: UserProfile) {
                manager.setCurrentCoins(profile.coins)
                if (profile.coins >= mCoinToShake) {
                    clickToSendShake(position)
                    sendShakeAnalytics(position)
                } else {
                    popupNotEnoughCoins()
                }
            }

            override fun onLoadUserProfileFailure(error: FuelError) {
            }
        }
        UserProfilePresenter(listener).getUserProfile(accessToken)
    }

    /**
     * Logs a shake count of 1 against the contest, or against the first hashtag when there is
     * none.
     */
    private fun sendShakeAnalytics(position: Int) {
        val bundle = if (mVideoList[position].contest != null) {
            BundleAnalytics(context!!).setBundleFullVideoShake(
                mVideoList[position].contest!!,
                mVideoList[position].slug,
                1
            )
        } else {
            BundleAnalytics(context!!).setBundleFullVideoShake(mVideoList[position].hashtags!![0], mVideoList[position].slug, 1)

        }

        mFirebaseAnalyticsManager.sendLogEvent(EVENT_VIDEO_SHAKE, bundle)
    }

    private fun sendBundleVideoEventAnalytics(position: Int, event: String) {
        val bundle = if (mVideoList[position].contest != null) {
            BundleAnalytics(context!!).setBundleVideo(mVideoList[position].contest!!,
                mVideoList[position].slug)
        } else {
            BundleAnalytics(context!!).setBundleVideo(mVideoList[position].hashtags!![0], mVideoList[position].slug)
        }
        mFirebaseAnalyticsManager.sendLogEvent(event, bundle)
    }

    /**
     * Shown through the activity's fragment manager rather than this fragment's.
     */
    fun popupNotEnoughCoins() {
        val popupDialog = PopupNotEnoughCoin.newInstance()
        popupDialog.show(activity?.supportFragmentManager, "popup_coin")
    }

    /**
     * Sets MainActivity.isCommentLayoutShow before adding the comment panel to the back stack; the
     * scroll listener pops the panel and clears the flag.
     */
    override fun onComment(position: Int) {
        MainActivity.isCommentLayoutShow = true
        fragmentManager!!
            .beginTransaction()
            .replace(
                R.id.commentContainer,
                VideoCommentFragment.newInstance(mVideoList[position], position),
                "Comment"
            )
            .addToBackStack(null)
            .commit()

        sendBundleVideoEventAnalytics(position, EVENT_VIDEO_COMMENT)
    }

    /**
     * The share text is the localized message plus a hashtag built from the contest title or first
     * hashtag, followed by the video link. The slug and position are kept for onActivityResult.
     */
    override fun onSharing(position: Int) {
        val shareText = getString(R.string.msg_share_content) + if (mVideoList[position].contest != null){
            TextUtils().contestHashtag(mVideoList[position].contest!!.title)
        }else{
            TextUtils().contestHashtag(mVideoList[position].hashtags!![0].hashtag)
        }  // sharing content text
        mVideoSlug = mVideoList[position].slug
        sharingPosition = position
        val uriUrl = "https://www.videoapp.example/" + "video/" + mVideoSlug
        val shareBuilder = ShareCompat.IntentBuilder
            .from(activity as Activity)
            .setType("text/plain")
            .setText("$shareText $uriUrl")

        val shareIntent = shareBuilder.intent
        // Clears default-app choices recorded for this app's own package before showing the
        // chooser.
        if (context != null) {
            if (context?.packageManager != null) {
                context?.packageManager!!.clearPackagePreferredActivities(activity!!.packageManager.getPackageInfo(this@RecommendVideoFragment.activity?.packageName, 0).packageName)
            }
        }
        val chooserIntent: Intent = Intent.createChooser(shareIntent, getString(R.string.title_share_content))
        // Started for a result only so the return can be counted; the result code isn't checked,
        // so any return from the chooser counts as a share.
        startActivityForResult(chooserIntent, SHARE_CODE)

    }

    /**
     * Sends the share counter for mVideoSlug, logs the share event only for contest videos, and
     * claims the daily share achievement only for logged-in users.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mRequestCode = requestCode
        if (requestCode == SHARE_CODE) {
            ShareCountPresenter(this).sendShareCounter(accessToken, mVideoSlug)
            if (mVideoList[sharingPosition].contest != null){
                sendBundleVideoEventAnalytics(sharingPosition, EVENT_VIDEO_SHARE)
            }

            if (manager.isLogin) {
                AchievementPresenter(this).claimAchievement(accessToken, AchievementPopup.PARAM_DAILY_SHARE)
            }
        }
    }

    /**
     * The popup appears only when the server reports the claim as successful.
     */
    override fun onGetAchievementSuccess(body: AchieveResponse) {
        if (body.success){
            AchievementPopup.newInstance(AchievementPopup.POPUP_DAILY_SHARE).show(fragmentManager, "achievementPopup")
        }
    }

    override fun onGetAchievementFailure(error: FuelError) {
        Toast.makeText(context, "shared not successful", Toast.LENGTH_SHORT).show()
    }

    override fun sendShareCounterSuccess(counter: Counter) {
        Toast.makeText(context, "Shared Successful", Toast.LENGTH_SHORT).show()
    }

    override fun sendShareCounterFailure(error: FuelError) {
        Toast.makeText(context, "shared not successful", Toast.LENGTH_SHORT).show()
    }

    override fun onClickProfile(position: Int) {
        startActivity(UserActivity.newIntent(context, mVideoList[position].user.id))
        if (mVideoList[position].contest != null) {
            val bundle = BundleAnalytics(context!!).setBundleVideoUser(
                mVideoList[position].contest!!,
                mVideoList[position].user.id
            )
            mFirebaseAnalyticsManager.sendLogEvent(EVENT_VIDEO_CLICKPROFILE, bundle)
        }else{
            val bundle = BundleAnalytics(context!!).setBundleVideoUser(mVideoList[position].hashtags!![0],
                mVideoList[position].user.id)
            mFirebaseAnalyticsManager.sendLogEvent(EVENT_VIDEO_CLICKPROFILE, bundle)
        }


    }

    /**
     * Keeps playback in step with pager visibility: pauses when hidden and replays when shown.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (!isVisibleToUser) {
            mAdapter?.pausePlayer()
        } else {
            mAdapter?.replayPlayer()
        }
    }

    /**
     * The analytics bundle comes from the caller, so it is logged as received.
     */
    override fun onHashtagClick(hashtags: Hashtags, position: Int, bundle: Bundle) {
        startActivity(HashtagActivity.newIntent(context, hashtags, position))
        mFirebaseAnalyticsManager.sendLogEvent(EVENT_HASHTAG_CLICK, bundle)
    }

    companion object {

        fun newInstance(): RecommendVideoFragment = RecommendVideoFragment()
    }

}

/*
 * Shows a vertically paged list of videos in a RecyclerView and routes each player callback
 * (shake, comment, share, report, profile, hashtag, contest) to presenters, activities, popups and
 * analytics events. The list, start position and contest flag come from the arguments set by
 * newInstance and are read in onViewCreated, which must run before any callback because it fills
 * the lateinit fields. A PagerSnapHelper subclass tracks the current page in mPosition.
 * ItemTouchHelper swipes either toggle the detail overlay, tracked in mLayoutPosition, or open the
 * uploader's profile. Network results return through the listener interfaces this fragment
 * implements.
 */
package com.galsalor.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.ShareCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import com.github.kittinunf.fuel.core.FuelError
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
import com.galsalor.user.UserActivity
import com.galsalor.user.UserProfileListener
import com.galsalor.user.UserProfilePresenter
import com.galsalor.user.temp.TempUserListener
import com.galsalor.user.temp.TempUserPresenter
import com.galsalor.utils.TextUtils

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_view_video.*

class ViewVideoFragment : Fragment(), PlayerViewListener, AchievementListener, ShareCountListener,
    ContestWithVideoListener, TempUserListener {

    companion object {

        const val ARG_KEY_VIDEO_LIST = "view:video_list"
        const val ARG_KEY_POSITION = "view:position"
        const val ARG_IS_CONTEST = "view:isContest"

        /**
         * Packs the arguments under the ARG_ keys, which onViewCreated reads back with the same
         * keys and types.
         */
        fun newInstance(videoList: ArrayList<Video>, position: Int, isContest: Boolean): ViewVideoFragment {
            val videoFragment = ViewVideoFragment()
            val arg = Bundle()
            arg.putParcelableArrayList(ARG_KEY_VIDEO_LIST, videoList)
            arg.putInt(ARG_KEY_POSITION, position)
            arg.putBoolean(ARG_IS_CONTEST, isContest)
            videoFragment.arguments = arg
            return videoFragment
        }

    }

    // Request code for the share chooser; onActivityResult only counts a share when the returned
    // code equals this value.
    private val SHARE_CODE = 1
    private lateinit var accessToken: String
    private lateinit var manager: UserLoginManager
    private lateinit var mFirebaseAnalyticsManager: FirebaseAnalyticsManager

    //position control
    private var mPosition: Int = 0
    private var mRequestCode: Int = 0
    // Detail overlay state for the current page: 1 means shown, 0 means hidden. It is reset to 1
    // whenever the pager moves to another page.
    private var mLayoutPosition: Int = 1
    var mAdapter: PlayerAdapter? = null
    lateinit var mVideoList: ArrayList<Video>

    // analytics
    private val SCREEN_NAME = "video"
    private val EVENT_VIDEO_SHAKE = "video_shake"
    private val EVENT_VIDEO_SHARE = "video_share"
    private val EVENT_VIDEO_COMMENT = "video_comment"
    private val EVENT_VIDEO_CLICKPROFILE = "video_clickprofile"
    private val EVENT_SWIPENEXT = "video_swipenext"
    private val EVENT_SWIPEPREVIOUS = "video_swipeprevious"
    private val EVENT_SWIPEPROFILE = "video_swipeprofile"
    private val EVENT_SWIPEHIDE = "video_swipehide"
    private val EVENT_SWIPESHOW = "video_swipeshow"
    private val EVENT_HASHTAG_CLICK = "video_hashtagclick"
    private var isContest = false
    // True from onCreate until the first onStop, so onResume does not replay the player on the
    // first start, only after the fragment has been stopped.
    private var isFromContest = true

    // Set both when a page snaps and in onSharing. onActivityResult reads it, so the value set in
    // onSharing is the one sent to the share counter.
    private lateinit var mVideoSlug: String
    // Remembers which video was shared, because the chooser result arrives later in
    // onActivityResult without a position.
    private var sharingPosition = 0
    private var mCoinToShake = 0
    // Kept so a contest request that fails with 401 can be retried with a temporary user token.
    private var mContestSlug = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isFromContest = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_view_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! calls assume the fragment was built through newInstance; without arguments they
        // throw.
        mVideoList = arguments!!.getParcelableArrayList<Video>(ARG_KEY_VIDEO_LIST)
        mPosition = arguments!!.getInt(ARG_KEY_POSITION)
        isContest = arguments!!.getBoolean(ARG_IS_CONTEST)
        manager = UserLoginManager(context)
        // The token is read once here; every later presenter call in this fragment uses this copy.
        accessToken = manager.getAccessToken()
        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(context!!, activity!!)
        mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_NAME)
        setAdapter()
        // Refreshes the coin count cached in the login manager, so onClickToShakes compares
        // against a recent value. On failure the cached count stays as it was.
        recheckCoinBeforeSendShake()
        mCoinToShake = ConfigsManager(context).getConfigCoinsRate()
    }

    private fun recheckCoinBeforeSendShake(){
        val listener = object : UserProfileListener{
            override fun onLoadUserProfileSuccess(profile: UserProfile) {
                manager.setCurrentCoins(profile.coins)
            }

            override fun onLoadUserProfileFailure(error: FuelError) {

            }
        }
        UserProfilePresenter(listener).getUserProfile(accessToken)
    }

    override fun onResume() {
        super.onResume()
        // Replays only after an onStop has cleared isFromContest, i.e. when coming back to this
        // screen.
        if (!isFromContest) {
            if(mAdapter != null){
                mAdapter?.replayPlayer()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        mAdapter?.pausePlayer()
        isFromContest = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Lets the adapter free what it holds for the snapped view when the fragment is destroyed.
        mAdapter?.releaseSnapView()
    }

    private fun setAdapter() {
        mAdapter = PlayerAdapter(context!!, mVideoList, this,
            PlayerAdapter.TYPE_DEFAULT_VIDEO, isContest, mFirebaseAnalyticsManager)
        val layoutManager: LinearLayoutManager = LinearLayoutManager(context,
            LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.setNestedScrollingEnabled(true)
        // Any scroll state change pops the back stack, which closes a comment fragment opened by
        // onComment, and hides the keyboard. An exception from popBackStack is caught and ignored.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                try{
                fragmentManager!!.popBackStack()
                }catch (e : Exception){
                }
                val imm: InputMethodManager = context!!.getSystemService(
                    Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(recyclerView.windowToken, 0)
            }
        })
        recyclerView.adapter = mAdapter
        // SnapHelper.attachToRecyclerView throws IllegalStateException if an OnFlingListener is
        // already set, so it is cleared first.
        recyclerView.onFlingListener = null
        snapHelperVertical(mAdapter!!).attachToRecyclerView(recyclerView)
        // The horizontal ItemTouchHelper and the vertical snap helper run on the same
        // RecyclerView, one for each swipe axis.
        snapHelperHorizontal().attachToRecyclerView(recyclerView)
        mAdapter?.notifyDataSetChanged()
        // Starts on the video that was opened; mPosition already holds this index, so the snap
        // helper compares later pages against it.
        recyclerView.scrollToPosition(mPosition)
    }

    private fun snapHelperHorizontal(): ItemTouchHelper {
        val swipeController = SwipeController(object : SwipeController.SwipeLayoutDetail {
            // The hide event is logged on every right swipe, but the overlay is only hidden when
            // it is currently shown.
            override fun rightSwipe(position: Int) {
                sendBundleVideoEventAnalytics(position, EVENT_SWIPEHIDE)
                if(mLayoutPosition == 1){
                    swipeToHideDetail(position)
                    mLayoutPosition = 0
                }
            }

            // With the overlay shown, a left swipe opens the uploader's profile. With it hidden, a
            // left swipe only brings the overlay back.
            override fun leftSwipe(position: Int) {
                when(mLayoutPosition){
                    1 -> {
                        // Videos with a contest use the contest for the analytics bundle.
                        // Otherwise the first hashtag is used, so hashtags must be non-null and
                        // non-empty.
                        var bundle = when(mVideoList[position].contest != null){
                            true -> {
                                BundleAnalytics(context!!).setBundleVideoUser(
                                                        mVideoList[position].contest!!, mVideoList[position].user.id)
                            }
                            false -> {
                                BundleAnalytics(context!!).setBundleVideoUser(
                                                            mVideoList[position].hashtags!![0],
                                                            mVideoList[position].user.id)
                            }
                        }
                        mFirebaseAnalyticsManager.sendLogEvent(EVENT_SWIPEPROFILE, bundle)
                        swipeToUser(mVideoList[position].user.id)

                    }
                    0 ->{
                        sendBundleVideoEventAnalytics(position, EVENT_SWIPESHOW)
                        swipeToShowDetail(position)
                        mLayoutPosition = 1
                    }
                }
            }
        })
        return ItemTouchHelper(swipeController)
    }

    private fun snapHelperVertical(adapter: PlayerAdapter): PagerSnapHelper {
        return object : PagerSnapHelper() {
            override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager?, velocityX: Int, velocityY: Int): Int {
                // When the list has more than one item, the direction is found by comparing with
                // the previous page. For example, mPosition 3 and snap 4 logs swipenext, and snap
                // 2 logs swipeprevious. An equal position logs nothing.
                val snapPosition = super.findTargetSnapPosition(layoutManager, velocityX, velocityY)
                if (adapter.itemCount > 1 && snapPosition < adapter.itemCount) {
                    mVideoSlug = mVideoList[snapPosition].slug
                    if (snapPosition < mPosition) {
                        sendBundleVideoEventAnalytics(snapPosition, EVENT_SWIPEPREVIOUS)
                    } else if (snapPosition > mPosition) {
                        sendBundleVideoEventAnalytics(snapPosition, EVENT_SWIPENEXT)
                    }
                }
                if (snapPosition < adapter.itemCount) {
                    // Order matters: the overlay is restored on the page being left (the old
                    // mPosition) before mPosition moves to the new page. The new page's player is
                    // then started through snapView.
                    if (mPosition != snapPosition) {
                        swipeToShowDetail(mPosition)
                        mLayoutPosition = 1
                        snapView(snapPosition)
                        mPosition = snapPosition
                    }
                }
                return snapPosition
            }
        }
    }

    fun snapView(snapPosition: Int) {
        // Returns without action when the holder for that position is not laid out yet, i.e. the
        // lookup gives null.
        val viewHolder = recyclerView?.findViewHolderForAdapterPosition(snapPosition) as PlayerAdapter.ViewHolder? ?: return
        mAdapter?.snapView(snapPosition, true, viewHolder)
    }

    private fun swipeToHideDetail(position: Int){
        // The position comes from a swipe on a visible row, so the holder is expected to exist for
        // the non-null cast.
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(position) as PlayerAdapter.ViewHolder
        mAdapter?.hideDetail(viewHolder)
    }

    private fun swipeToShowDetail(position: Int){
        // Null-safe because the page being left may already be recycled and have no holder.
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(position) as PlayerAdapter.ViewHolder? ?: return
        mAdapter?.showDetail(viewHolder)
    }

    // Used by both the direct shake path and the path that first refreshes coins from the server.
    private fun clickToSendShake(position: Int){
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(position) as PlayerAdapter.ViewHolder
        mAdapter?.clickToSendShake(viewHolder, position)
    }

    override fun onClickClose() {
        activity?.onBackPressed()
    }

    override fun onClickContest(position: Int) {
        // The slug is stored before the request so onGetTempUserSuccess can repeat it.
        mContestSlug = mVideoList[position].contest!!.slug
        ContestPresenter(this).getContest(mContestSlug, accessToken)
    }

    override fun onContestLoadSuccess(contest: ContestWithVideo) {
        ContestActivity.setFromDeeplink(false)
        startActivity(ContestActivity.newIntent(context, contest.contest))
    }

    override fun onContestLoadFailure(error: FuelError) {
        // Only an HTTP 401 triggers a temporary-user login followed by a retry. Any other error is
        // dropped. The temporary token is used for that retry only and is not stored in
        // accessToken.
        if (error.response.statusCode == 401) {
            TempUserPresenter(this).getTempUser()
        }
    }

    override fun onGetTempUserSuccess(token: Token) {
        ContestPresenter(this).getContest(mContestSlug, token.access)
    }

    override fun onGetTempUserFailure(error: FuelError) {
    }

    override fun onClickReport(position: Int) {
        // Contest videos report the contest slug, title and end state. Other videos report the
        // first hashtag's id and text, with isEnd left false.
        var slug = ""
        var name = ""
        var isEnd = false
        if(mVideoList[position].contest != null) {
            slug = mVideoList[position].contest!!.slug
            name = mVideoList[position].contest!!.title
            isEnd = mVideoList[position].contest!!.isEnd
        }else{
            slug = mVideoList[position].hashtags!![0].id
            name = mVideoList[position].hashtags!![0].hashtag
        }
        ReportVideoBottomMenu(activity, mVideoList[position].slug,
            slug, name, SCREEN_NAME, isEnd, isContest, ReportClickHandler(this, position))
    }

    override fun onClickToShakes(video: Video, position: Int) {
        // A shake needs a logged-in user who is not the video's owner. Shaking your own video does
        // nothing. If the cached coins fall short, the server count is fetched before deciding.
        // For example, with a rate of 5 and 3 cached coins, remindUserCurrentCoin runs; if the
        // server returns 7, the shake is sent, otherwise the not-enough-coins popup is shown.
        if (manager.isLogin()) {
            if (manager.getOwnerUserId() != video.user.id) {
                if (manager.getCurrentCoins() >= mCoinToShake) {
                    clickToSendShake(position)
                    sendShakeAnalytics(position)
                } else {
                    remindUserCurrentCoin(position)
                }
            }
        }
        if (!manager.isLogin()) {
            LoginPopup.newInstance(LoginPopup.POPUP_SHAKES, video.user.name).show(fragmentManager, "popup_login")
        }
    }

    private fun remindUserCurrentCoin(position: Int){
        val listener = object : UserProfileListener{
            override fun onLoadUserProfileSuccess(profile: UserProfile) {
                // The fresh count replaces the cached one before the comparison, so the next tap
                // can use the cached path.
                manager.setCurrentCoins(profile.coins)
                if(profile.coins >= mCoinToShake){
                    clickToSendShake(position)
                    sendShakeAnalytics(position)
                }else{
                    popupNotEnoughCoins()
                }
            }
            override fun onLoadUserProfileFailure(error: FuelError) {

            }
        }
        UserProfilePresenter(listener).getUserProfile(accessToken)
    }

    private fun sendShakeAnalytics(position: Int){
        // The contest bundle is chosen only when the fragment is in contest mode and the video has
        // a contest. In every other case the first hashtag is used. The last argument 1 is passed
        // through unchanged.
        var bundle  = when(if(isContest) mVideoList[position].contest != null else false){
            true -> {
                BundleAnalytics(context!!).setBundleFullVideoShake(
                                                        mVideoList[position].contest!!,
                                                        mVideoList[position].slug, 1)
            }
            false -> {
                BundleAnalytics(context!!).setBundleFullVideoShake(
                    mVideoList[position].hashtags!![0],
                    mVideoList[position].slug, 1)
            }
        }
        mFirebaseAnalyticsManager.sendLogEvent(EVENT_VIDEO_SHAKE, bundle)
    }

    // Same contest-or-first-hashtag choice as sendShakeAnalytics, with the event name supplied by
    // the caller.
    private fun sendBundleVideoEventAnalytics(position: Int, event : String){
        val bundle = when(if(isContest) mVideoList[position].contest != null else false){
            true -> {
                BundleAnalytics(context!!).setBundleVideo(mVideoList[position].contest!!, mVideoList[position].slug)
            }
            false -> {
                BundleAnalytics(context!!).setBundleVideo(
                                                    mVideoList[position].hashtags!![0],
                                                    mVideoList[position].slug)
            }
        }
        mFirebaseAnalyticsManager.sendLogEvent(event, bundle)
    }

    fun popupNotEnoughCoins() {
        val popupDialog = PopupNotEnoughCoin.newInstance()
        // Shown through the activity's fragment manager rather than this fragment's.
        popupDialog.show(activity?.supportFragmentManager, "popup_coin")
    }

    override fun onComment(position: Int) {
        // The comment fragment goes into commentContainer and is added to the back stack, which is
        // what the scroll listener's popBackStack removes.
        fragmentManager!!.beginTransaction().replace(R.id.commentContainer,
            VideoCommentFragment.newInstance(mVideoList[position], position),
            "Comment").addToBackStack(null).commit()
        sendBundleVideoEventAnalytics(position, EVENT_VIDEO_COMMENT)
    }

    override fun onSharing(position: Int) {
        var contentShare = getString(R.string.msg_share_content)
        // The hashtag suffix is built from the contest title only in contest mode with a contest
        // present. Otherwise it comes from the first hashtag. The video URL built from the slug is
        // appended after it.
        contentShare += when(isContest && mVideoList[position].contest != null){
            true -> TextUtils().contestHashtag(mVideoList[position].contest!!.title)
            false -> TextUtils().contestHashtag(mVideoList[position].hashtags!![0].hashtag)
        }
        mVideoSlug = mVideoList[position].slug
        sharingPosition = position
        val url = "https://www.videoapp.example/" + "video/" + mVideoSlug
        contentShare += " $url"

        var builder = ShareCompat.IntentBuilder.from(activity!!)
            .setType("text/plain")
            .setText(contentShare)
        val intent = builder.intent
        // Clears preferred activities for this app's own package before showing the chooser, as
        // the existing comment explains.
        if ((context != null) && (context!!.packageManager != null)) {
            // remove default action for ACTION_SEND intents (ie. the "Share" header)
            context!!.packageManager.clearPackagePreferredActivities(
                activity!!.packageManager.getPackageInfo(activity?.packageName, 0).packageName)
        }
        // Started for a result so that returning from the chooser reaches onActivityResult with
        // SHARE_CODE.
        startActivityForResult(Intent.createChooser(intent,
            getString(R.string.title_share_content)), SHARE_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mRequestCode  = requestCode
        // The share counter and share event are sent whenever the chooser returns with SHARE_CODE,
        // whatever resultCode is. The daily share achievement is only claimed for logged-in users.
        if(requestCode == SHARE_CODE){
            ShareCountPresenter(this).sendShareCounter(accessToken, mVideoSlug)
            sendBundleVideoEventAnalytics(sharingPosition,EVENT_VIDEO_SHARE)
            if(manager.isLogin()){
                AchievementPresenter(this).claimAchievement(accessToken, AchievementPopup.PARAM_DAILY_SHARE)
            }
        }
    }

    override fun onGetAchievementSuccess(body: AchieveResponse) {
        // The reward popup appears only when the server marks the claim as successful. An
        // unsuccessful body shows nothing.
        if(body.success){
            val claim = AchievementPopup.newInstance(AchievementPopup.POPUP_DAILY_SHARE)
            claim.show(activity?.supportFragmentManager, "achievementPopup")
        }
    }

    override fun onGetAchievementFailure(error: FuelError) {
        // A failed achievement claim shows the same toast as a failed share counter.
        Toast.makeText(context, "shared not successful", Toast.LENGTH_SHORT).show()
    }

    override fun sendShareCounterSuccess(counter: Counter) {
        Toast.makeText(context, "Shared Successful", Toast.LENGTH_SHORT).show()
    }

    override fun sendShareCounterFailure(error: FuelError) {
        Toast.makeText(context, "shared not successful", Toast.LENGTH_SHORT).show()
    }

    override fun onClickProfile(position: Int) {
        // The profile activity is started before the click event is logged. The bundle uses the
        // same contest-or-first-hashtag choice as the other analytics helpers.
        swipeToUser(mVideoList[position].user.id)
        val bundle  = when(if(isContest) mVideoList[position].contest != null else false){
            true -> {
                BundleAnalytics(context!!).setBundleVideoUser(mVideoList[position].contest!!, mVideoList[position].user.id)
            }
            false -> {
                BundleAnalytics(context!!).setBundleVideoUser(
                                                                mVideoList[position].hashtags!![0],
                                                                mVideoList[position].user.id)
            }
        }
        mFirebaseAnalyticsManager.sendLogEvent(EVENT_VIDEO_CLICKPROFILE, bundle)
    }

    private fun swipeToUser(userId: String) {
        startActivity(UserActivity.newIntent (context, userId))
    }

    override fun onHashtagClick(hashtags: Hashtags, position: Int, bundle: Bundle) {
        // The analytics bundle is built by the caller and logged unchanged.
        startActivity(HashtagActivity.newIntent(context, hashtags, position))
        mFirebaseAnalyticsManager.sendLogEvent(EVENT_HASHTAG_CLICK, bundle)
    }

}

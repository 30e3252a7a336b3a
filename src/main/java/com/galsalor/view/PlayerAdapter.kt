/*
 * Plays a vertical list of videos in a RecyclerView, with one ExoPlayer held in player and
 * attached to the row last passed to snapView. onBindViewHolder fills each row through
 * ViewHolder.bind and routes its buttons to the PlayerViewListener. On the very first bind it
 * starts playback itself; after that the host drives playback with snapView, pausePlayer,
 * replayPlayer and releaseSnapView. The companion field oldPosition records which row owns the
 * player. Shake taps update the row at once and hand the send to a delayed SendShakeRunnable,
 * while follower and comment counts load through presenters that write back into the row.
 */
package com.galsalor.view

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.github.kittinunf.fuel.core.FuelError
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.video.VideoListener
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.galsalor.ImageLoader
import com.galsalor.R
import com.galsalor.analytics.BundleAnalytics
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.camera.PopupClipError
import com.galsalor.comment.listener.NumCommentListener
import com.galsalor.comment.presenter.NumCommentPresenter
import com.galsalor.config.ConfigsManager
import com.galsalor.login.UserLoginManager
import com.galsalor.model.UserProfile
import com.galsalor.model.Video
import com.galsalor.user.UserProfileListener
import com.galsalor.user.UserProfilePresenter
import com.galsalor.user.temp.TempUserPresenter
import com.galsalor.utils.TextUtils
import kotlinx.android.synthetic.main.item_video_player.view.*

import java.util.ArrayList

/**
 * mType is expected to be TYPE_HOME_VIDEO or TYPE_DEFAULT_VIDEO and picks analytics names, margins
 * and autoplay. isContest decides whether analytics bundles are keyed by the contest or by the
 * first hashtag.
 */
class PlayerAdapter(private val mContext: Context,
                    internal val mItems: ArrayList<Video>,
                    private val mListener: PlayerViewListener,
                    private val mType: Int,
                    private val isContest: Boolean,
                    private val mAnalyticsManager: FirebaseAnalyticsManager) : RecyclerView.Adapter<PlayerAdapter.ViewHolder>() {

    /**
     * Assigned only inside snapView, just before player is created. releaseSnapView touches it
     * only while player is non-null, so it is never read before it is set.
     */
    private lateinit var playerView: PlayerView
    private var player: ExoPlayer? = null
    /**
     * Both rates are read again from ConfigsManager on every bind, so a config change shows up on
     * the next bound row.
     */
    private var mCoinToShake: Int = 0
    internal var mShakeRate: Int = 0
    val manager: UserLoginManager = UserLoginManager(mContext)
    /**
     * Reset to 0 by each snapView and raised by mShakeRate on each tap, so it is the running total
     * for the row that currently owns the player.
     */
    private var totalShakes: Int = 0
    /**
     * 3 * (1000 / 8) = 3 * 125 = 375 ms between a shake tap and its SendShakeRunnable.
     */
    private var mCountDownInterval: Long = 3 * (1000 / 8)

    /**
     * Default names for the default type; onBindViewHolder swaps them for the recommend_ names
     * when mType is TYPE_HOME_VIDEO. mType never changes, so they are never switched back.
     */
    private var EVENT_VIDEO_SHAKEHOLD = "video_shakehold"
    private var EVENT_CLICK_PAUSE = "video_clickpause"
    private var EVENT_CLICK_PLAY = "video_clickplay"
    /**
     * Lets onBindViewHolder start playback by itself once, for the first row bound.
     */
    private var isFirstTime = true

    companion object {

        const val TYPE_HOME_VIDEO = 0
        const val TYPE_DEFAULT_VIDEO = 1

        /**
         * -1 means no row owns the player. It lives in the companion, so every PlayerAdapter
         * instance shares it and it keeps its value from one adapter to the next.
         */
        var oldPosition = -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_video_player, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if(mType == TYPE_HOME_VIDEO) {
            EVENT_VIDEO_SHAKEHOLD = "recommend_shakehold"
            EVENT_CLICK_PAUSE = "recommend_clickpause"
            EVENT_CLICK_PLAY = "recommend_clickplay"
        }
        // ConfigsManager is created fresh on each bind, once for each rate.
        mCoinToShake = ConfigsManager(mContext).configCoinsRate
        mShakeRate = ConfigsManager(mContext).configShakesRate

        holder.bind(mItems[position], mType, mAnalyticsManager, mListener, isContest)

        holder.showUserComment(mItems[position])

        holder.itemView.buttonClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                mListener.onClickClose()
            }
        })

        holder.itemView.buttonShake.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The position is read from holder.adapterPosition when clicked, not captured at
                // bind time, so it stays right after deleteItem shifts rows.
                mItems[holder.adapterPosition].let { mListener.onClickToShakes(it, holder.adapterPosition) }
            }
        })

        holder.itemView.profileLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                mListener.onClickProfile(holder.adapterPosition)
            }
        })

        holder.itemView.videoComment.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                mListener.onComment(holder.adapterPosition)
            }
        })

        holder.itemView.videoShare.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                mListener.onSharing(holder.adapterPosition)
            }
        })

        holder.itemView.buttonMore.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                mListener.onClickReport(holder.adapterPosition)
            }
        })

        holder.itemView.textVideoContest.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                mListener.onClickContest(holder.adapterPosition)
            }
        })

        //this is for first time
        if (isFirstTime) {
            // true is passed as isFromOtherPage, so the first row gets a player even if
            // oldPosition already points at it.
            snapView(position, true, holder)
            isFirstTime = false
        }

    }


    /**
     * Creates a player for position unless that row already owns one and is the first or last row.
     * Trace: oldPosition 0, position 0, isFromOtherPage false gives isTopOrBottomItem true with
     * equal positions, so nothing is rebuilt. The same call with position 3 rebuilds, because
     * isTopOrBottomItem is false. Out-of-range positions are ignored.
     */
    fun snapView(position: Int, isFromOtherPage: Boolean, holder: PlayerAdapter.ViewHolder) {
        if (position < itemCount) {
            // Captured by the listener below. It starts true, so the first ready callback with
            // playWhenReady true logs nothing and only the first pause is logged.
            var isPlay = true
            totalShakes = 0
            if (oldPosition != position) {
                // Switching rows always drops the old player before anything else runs.
                releaseSnapView()
            }
            if (!isTopOrBottomItem(position) || oldPosition != position
                    || isTopOrBottomItem(position) && isFromOtherPage) {
                // Released again here because the same row can be rebuilt, for example when
                // isFromOtherPage is true.
                releaseSnapView()
                playerView = holder.itemView.playerView
                player = ExoPlayerFactory.newSimpleInstance(mContext, DefaultTrackSelector())
                playerView.player = player
                // The pathSmil source is used whenever it is non-empty; otherwise path is played.
                player?.prepare(PreparePlayer().buildMediaSource(mContext, if (mItems[position].pathSmil.isNotEmpty()) mItems[position].pathSmil else mItems[position].path))
                // Only the default type starts at once; a home row stays prepared but paused until
                // playWhenReady is set, for instance by replayPlayer.
                if (mType == TYPE_DEFAULT_VIDEO)
                    player?.playWhenReady = true
                player?.addListener(object : Player.EventListener {
                    override fun onLoadingChanged(isLoading: Boolean) {}
                    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {}
                    override fun onRepeatModeChanged(repeatMode: Int) {}
                    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
                    override fun onPlayerError(error: ExoPlaybackException?) {
                        // Needs mContext to be an AppCompatActivity to reach its fragment manager;
                        // any playback error shows the popup.
                        PopupClipError.newInstance(PopupClipError.POPUP_VIDEO_ERROR).show((mContext as AppCompatActivity).supportFragmentManager,
                                "popup_video_error")
                    }

                    override fun onSeekProcessed() {}
                    override fun onPositionDiscontinuity(reason: Int) {}
                    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {}
                    override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {}

                    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

                        // When the contest branch is not taken, hashtags must be non-null with at
                        // least one entry, because element 0 keys the bundle.
                        val bundle: Bundle = when (isContest && mItems[position].contest != null) {
                            true -> BundleAnalytics(mContext).setBundleVideo(mItems[position].contest!!, mItems[position].slug)
                            false -> BundleAnalytics(mContext).setBundleVideo(mItems[position].hashtags!![0], mItems[position].slug)
                        }
                        when{
                            playWhenReady -> {
                                if (!isPlay) {
                                    if (mItems[position].contest != null) {
                                        mAnalyticsManager.sendLogEvent(EVENT_CLICK_PLAY,
                                                bundle)
                                    }
                                    isPlay = true
                                }
                            }

                            !playWhenReady -> {
                                if (isPlay) {
                                    if (mItems[position].contest != null) {
                                        mAnalyticsManager.sendLogEvent(EVENT_CLICK_PAUSE,
                                                bundle)
                                    }
                                    isPlay = false
                                }
                            }
                        }

                    }


                })


                val videoComponent = playerView.player.videoComponent
                videoComponent?.addVideoListener(object : VideoListener {
                    override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
                        // A landscape frame with square or wide pixels is letterboxed. Example:
                        // 1920x1080 at ratio 1.0 gives FIT, while 720x1280 fills the view with
                        // ZOOM and crops.
                        if (width >= height && pixelWidthHeightRatio >= 1.0f) {
                            playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        } else {
                            playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        }
                    }

                    override fun onRenderedFirstFrame() {

                    }
                })
                // Set only when a player was actually built, so a skipped snap keeps the earlier
                // owner.
                oldPosition = position
            }
        }
    }

    private fun isTopOrBottomItem(position: Int): Boolean {
        // True only when position already owns the player and is the first or last row.
        return oldPosition == position && (position == 0 || position == itemCount - 1)
    }

    fun releaseSnapView() {
        if (player != null) {
            // The view is detached before release so it stops rendering from the player being
            // freed.
            playerView.player = null
            player?.release()
            player = null
        }
    }

    fun pausePlayer() {
        // Keeps the player and its position; only playback stops.
        player?.playWhenReady = false
    }

    fun replayPlayer() {
        // Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one. After 500 ms playback resumes and seeks back to 0.
        Handler().postDelayed(Runnable {
            player?.playWhenReady = true
            player?.seekTo(0L)
        }, 500)
    }

    /**
     * Shows the coin cost, plays the shake animation and shows the running total, then schedules
     * the send. Example: mShakeRate 5 and three taps show 5, 10, 15, and each tap posts its own
     * SendShakeRunnable 375 ms later.
     */
    fun clickToSendShake(holder: ViewHolder, position: Int) {
        val v = holder.itemView
        with(v.msgUseCoins) {
            text = v.context.getString(R.string.msg_used_coin, mCoinToShake.toString())
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_coin_1, 0)
        }
        // Clears the button background so only the animation shows while the shake runs.
        with(v.buttonShake) { background = null }
        with(v.animationShakes) {
            setAnimationDrawable(R.drawable.anim_shake_fade_in)
            startAnimation()
        }

        totalShakes += mShakeRate
        with(v.layoutShakesText) {
            init(v.context)
            addShakesAnimation(totalShakes.toString())
        }
        Handler().postDelayed(SendShakeRunnable(this,
                v, position), mCountDownInterval)

    }

    /**
     * Hides the controls and keeps them hidden on touch, then slides the detail panel out to the
     * left and sets it GONE.
     */
    fun hideDetail(holder: ViewHolder) {
        with(holder.itemView.playerView) {
            hideController()
            controllerHideOnTouch = false
        }
        val hideDetail = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_left)
        with(holder.itemView.videoActivityLayout) {
            startAnimation(hideDetail)
            visibility = View.GONE
        }
    }

    /**
     * Reverses hideDetail. Controls come back, hide on touch after 1500 ms, and the panel slides
     * in from the right.
     */
    fun showDetail(holder: ViewHolder) {
        with(holder.itemView.playerView) {
            showController()
            controllerHideOnTouch = true
            controllerShowTimeoutMs = 1500
        }
        val showDetail = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_right)
        with(holder.itemView.videoActivityLayout) {
            startAnimation(showDetail)
            visibility = View.VISIBLE
        }
    }

    /**
     * The player is released first because it may belong to the row being removed. Row removal is
     * then announced so following positions shift by one.
     */
    fun deleteItem(index: Int) {
        releaseSnapView()
        mItems.removeAt(index)
        notifyItemRemoved(index)
    }

    /**
     * Holds one row. bind fills static data, and the profile and comment presenters fill counts
     * later through their callbacks.
     */
    class ViewHolder(itemsView: View) : RecyclerView.ViewHolder(itemsView) {
        /**
         * Both are set from UserLoginManager in bind and must be set before showUserFollower runs,
         * which reads them.
         */
        lateinit var ownerId: String
        lateinit var accessToken: String
        internal var EVENT_VIDEO_FOLLOW = "video_follow"
        private var EVENT_HASHTAG_CLICK = "video_hashtagclick"
        /**
         * Updated by the profile callback and shown in a shortened form by
         * TextUtils.convertNumberToString.
         */
        var followerCount = 0

        val context: Context = itemsView.context!!
        fun bind(video: Video,
                 type: Int,
                 mAnalyticsManager: FirebaseAnalyticsManager,
                 listener: PlayerViewListener,
                 isContest: Boolean) {

            // The time bar lives inside the PlayerView layout, so it is found by id and its
            // FrameLayout params are changed in place.
            val timeLineMargin = (itemView.playerView?.findViewById(R.id.timeLineBar) as LinearLayout)
                    .layoutParams as FrameLayout.LayoutParams


            val timeLineMarginBottom = itemView.layoutTimebarBottom.layoutParams as FrameLayout.LayoutParams

            // Home rows use larger bottom margins (grid_space_72 and grid_space_100 instead of
            // grid_space_10 and grid_space_42) and hide the close button.
            if (type == TYPE_HOME_VIDEO) {
                EVENT_VIDEO_FOLLOW = "recommend_follow"
                EVENT_HASHTAG_CLICK = "recommend_hashtagclick"
                timeLineMargin.setMargins(0, 0, 0, context.resources.getDimension(R.dimen.grid_space_72).toInt())
                (itemView.playerView?.findViewById(R.id.timeLineBar) as LinearLayout).layoutParams = timeLineMargin

                timeLineMarginBottom.setMargins(0, 0, 0, context.resources.getDimension(R.dimen.grid_space_100).toInt())
                itemView.layoutTimebarBottom.layoutParams = timeLineMarginBottom

                itemView.buttonClose.visibility = View.GONE
            } else {
                timeLineMargin.setMargins(0, 0, 0, context.resources.getDimension(R.dimen.grid_space_10).toInt())
                (itemView.playerView?.findViewById(R.id.timeLineBar) as LinearLayout).layoutParams = timeLineMargin

                timeLineMarginBottom.setMargins(0, 0, 0, context.resources.getDimension(R.dimen.grid_space_42).toInt())
                itemView.layoutTimebarBottom.layoutParams = timeLineMarginBottom
            }

            // Same controller settings as showDetail, so each freshly bound row starts with
            // controls shown.
            with(itemView.playerView) {
                showController()
                controllerHideOnTouch = true
                controllerShowTimeoutMs = 1500
            }
            val userLoginManager = UserLoginManager(context)
            ownerId = userLoginManager.ownerUserId
            accessToken = userLoginManager.accessToken

            // A viewer cannot shake or report their own video, so those controls are hidden when
            // the ids match.
            if (ownerId == video.user.id) {
                itemView.animationShakes.visibility = View.GONE
                itemView.buttonShake.visibility = View.GONE
                itemView.buttonMore.visibility = View.GONE
            } else {
                itemView.animationShakes.visibility = View.VISIBLE
                itemView.buttonShake.visibility = View.VISIBLE
                itemView.buttonMore.visibility = View.VISIBLE
            }

            (ImageLoader.getInstance()).loadUserPictureWithRoundedCorner(video.user.pictureUrl!!, itemView.imageUser)

            // Runs after ownerId and accessToken are set, because the follower request and its
            // callback use both.
            showUserFollower(video)
            clickForFollowUser(video, isContest, mAnalyticsManager)
            addHashtags(video, listener)

            // Forced visible because hideDetail may have left it GONE on an earlier bind.
            itemView.videoActivityLayout.visibility = View.VISIBLE
            itemView.textUsername.text = video.user.name
            itemView.textVideoShakes.text = video.counter.shakes.toString()
            itemView.videoShare.text = video.counter.shares.toString()
        }

        private fun addHashtags(video: Video,
                                listener: PlayerViewListener) {
            // setHeight(0) collapses the view; raising maxHeight lets a later bind with text grow
            // it back.
            if (video.contest != null) {
                itemView.textVideoContest.text = video.contest?.title
                itemView.textVideoContest.maxHeight = Int.MAX_VALUE
            } else {
                itemView.textVideoContest.height = 0
            }

            if (!video.caption.isNullOrEmpty()) {
                itemView.textCaption.text = video.caption
                itemView.textCaption.maxHeight = Int.MAX_VALUE
            } else {
                itemView.textCaption.height = 0
            }

            // The hashtag list is rebuilt with a fresh adapter and a left-aligned row flexbox only
            // when hashtags is non-null.
            video.hashtags?.let { tags ->
                val recyclerView = itemView.recyclerViewhashtag
                val adapter = HashtagsVideoAdapter(tags, listener, video.user.id, video.slug)
                val flowLayout = FlexboxLayoutManager(itemView.context)
                flowLayout.flexDirection = FlexDirection.ROW
                flowLayout.justifyContent = JustifyContent.FLEX_START
                recyclerView.layoutManager = flowLayout
                recyclerView.isNestedScrollingEnabled = true
                recyclerView.adapter = adapter
                // Clears any fling listener, so flings in the tag list use the default scroll
                // behaviour.
                recyclerView.onFlingListener = null
                adapter.notifyDataSetChanged()
            }
        }

        /**
         * Loads the video owner's profile and fills the follower count and follow button when it
         * returns.
         */
        private fun showUserFollower(video: Video) {
            val userProfileListener = object : UserProfileListener {
                override fun onLoadUserProfileSuccess(userProfile: UserProfile) {
                    followerCount = userProfile.followers
                    with(itemView.textUserFollowers) {
                        this.text = this@ViewHolder.context.getString(R.string.msg_follower_number,
                                TextUtils().convertNumberToString(followerCount))
                    }

                    with(itemView.buttonFollowUser) {
                        // && binds tighter than ||, so the button hides when already followed, or
                        // when the logged-in user owns the video.
                        visibility = if (userProfile.isFollowed || userProfile.isFollowed || ownerId == video.user.id
                                && UserLoginManager(context).isLogin())
                            View.GONE
                        else
                            View.VISIBLE
                    }

                }

                override fun onLoadUserProfileFailure(error: FuelError) {
                    // Only a 401 is retried, through the temporary-user path, which gets this same
                    // listener; other failures leave the row as bound.
                    if (error.response.statusCode == 401) {
                        getUserFollowerFromTemp(this, video)
                    }
                }
            }
            UserProfilePresenter(userProfileListener).getOtherProfile(accessToken, video.user.id)

        }

        private fun getUserFollowerFromTemp(userProfileListener: UserProfileListener, video: Video) {
            // The wrapper receives the original profile listener and the video, so the temp-user
            // result can come back through that listener.
            val tempUserListener = TempUserFollowerListener(userProfileListener, video)
            TempUserPresenter(tempUserListener).getTempUser()
        }

        private fun clickForFollowUser(
                video: Video,
                isContest: Boolean,
                mAnalyticsManager: FirebaseAnalyticsManager) {
            // The listener gets the holder itself, giving it access to this row's views and
            // fields.
            itemView.buttonFollowUser.setOnClickListener(FollowClickListener(this,
                    isContest,
                    video,
                    mAnalyticsManager))
        }

        /**
         * Fetches the video by slug only to read its comment count; a failure leaves the current
         * text unchanged.
         */
        fun showUserComment(video: Video) {
            val numCommentListener = object : NumCommentListener {
                override fun onLoadCommentNumSuccess(comment: Video) {
                    with(itemView.videoComment) {
                        text = comment.counter.comment.toString()
                    }
                }

                override fun onLoadCommentNumFailure(error: FuelError) {

                }

            }
            NumCommentPresenter(numCommentListener).getVideo(video.slug)
        }

    }

}

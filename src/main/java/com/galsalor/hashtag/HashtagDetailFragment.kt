/*
 * Shows the detail screen of one hashtag: it reads the hashtag and its list position from the
 * fragment arguments, picks a cover drawable and asks HashtagPresenter for the hashtag with its
 * videos. A logged-in user's token is used directly; otherwise TempUserPresenter first fetches a
 * temporary token and the load continues in onGetTempUserSuccess. Results come back through
 * onSuccessGetHashtag, which fills the description, wires the join button and shows the videos in
 * a two-column grid. Video and profile clicks log analytics events and open other activities. The
 * app bar offset listener is attached in onResume and detached in onPause.
 */
package com.galsalor.hashtag

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.github.kittinunf.fuel.core.FuelError
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.galsalor.ItemOffsetDecoration
import com.galsalor.PermissionRequester
import com.galsalor.R
import com.galsalor.analytics.BundleAnalytics
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.contest.adapter.ContestFreshAdapter
import com.galsalor.contest.interfaces.ClipItemListener
import com.galsalor.login.LoginPopup
import com.galsalor.login.UserLoginManager
import com.galsalor.model.HashtagWithVideo
import com.galsalor.model.Hashtags
import com.galsalor.model.Token
import com.galsalor.model.Video
import com.galsalor.upload.UploadActivity
import com.galsalor.user.UserActivity
import com.galsalor.user.temp.TempUserListener
import com.galsalor.user.temp.TempUserManager
import com.galsalor.user.temp.TempUserPresenter
import com.galsalor.utils.SnackbarUtils
import com.galsalor.view.ViewVideoActivity
import kotlinx.android.synthetic.main.fragment_hashtag_detail.*

class HashtagDetailFragment : Fragment(), HashtagPresenter.HashtagListener, ClipItemListener, AppBarLayout.OnOffsetChangedListener, TempUserListener {
    // Assigned only when the response has at least one cover, before setAdapter builds the adapter
    // from it; onClick and onProfileClick index into it by adapter position.
    lateinit var mVideoList: ArrayList<Video>
    // Holds whichever token, the login token or the temporary one, was used for the latest hashtag
    // request.
    lateinit var mAccessToken: String
    // Ten cover drawables, picked by list position modulo the array size.
    private val coverImage: Array<Int> = arrayOf(R.drawable.cover_rectangle_01, R.drawable.cover_rectangle_02, R.drawable.cover_rectangle_03
            , R.drawable.cover_rectangle_04, R.drawable.cover_rectangle_05, R.drawable.cover_rectangle_06
            , R.drawable.cover_rectangle_07, R.drawable.cover_rectangle_08, R.drawable.cover_rectangle_09, R.drawable.cover_rectangle_10)
    private val SCREEN_NAME = "hashtag"
    private val EVENT_HASHTAG_JOIN = "hashtag_join"
    private val EVENT_HASHTAG_VIDEO_CLICK = "hashtag_videoclick"
    private val EVENT_HASHTAG_PROFILE = "hashtag_profile"
    companion object {
        /**
         * Kept in the companion object, so every instance shares one value: it is set from the
         * arguments in onViewCreated and then replaced by the server copy in onSuccessGetHashtag,
         * and the last fragment to write it wins.
         */
        lateinit var mHashtag: Hashtags
        private const val BUNDLE_KEY_HASHTAG = "hashtag:hashtag"
        private const val BUNDLE_KEY_POSITION = "hashtag:position"
        /**
         * The hashtag and position go into the arguments bundle; onViewCreated reads both back
         * with !!, so the fragment must be created through here.
         */
        fun newInstance(hashtag: Hashtags, position: Int): HashtagDetailFragment {
            val fragment = HashtagDetailFragment()
            val args = Bundle()
            args.putParcelable(BUNDLE_KEY_HASHTAG, hashtag)
            args.putInt(BUNDLE_KEY_POSITION, position)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var manager: UserLoginManager
    private lateinit var mFirebaseAnalyticsManager: FirebaseAnalyticsManager

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_hashtag_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mHashtag = arguments!!.getParcelable<Hashtags>(BUNDLE_KEY_HASHTAG)
        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(context!!, activity!!)
        mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_NAME)
        manager = UserLoginManager(context)
        setToolbar()
        // The spinner is cleared as soon as the request is started, not when the response arrives.
        refreshLayout.setOnRefreshListener {
            refresh()
            refreshLayout.isRefreshing = false
        }
        textHashtagName.text = mHashtag.hashtag
        textToolbar.text = mHashtag.hashtag

        val itemSpace = ItemOffsetDecoration(context, R.dimen.grid_space_8)
        recyclerViewCover.addItemDecoration(itemSpace)
        // The cover image is chosen by the hashtag's list position
        val position: Int = arguments!!.getInt(BUNDLE_KEY_POSITION)
        // For example, position 13 gives 13 % 10 = 3, which selects cover_rectangle_04; any
        // non-negative position stays in range.
        val coverR: Int = coverImage[position % coverImage.size]
        val coverDrawable = ContextCompat.getDrawable(context!!, coverR)
        imageHashtagCover.setImageDrawable(coverDrawable)
        // Starts the first load; swipe-to-refresh repeats the same path.
        refresh()
    }

    // Logged-in users load directly; otherwise a temporary user token is requested first
    private fun refresh() {
        if (manager.isLogin) {
            mAccessToken = manager.accessToken
            val presenter = HashtagPresenter()
            presenter.getHashtagWithVideo(this, mAccessToken , mHashtag.slug)
        } else {
            TempUserPresenter(this).getTempUser()
        }
    }

    override fun onGetTempUserSuccess(token: Token) {
        // The response can arrive after the view is destroyed, when the synthetic view references
        // would be null, so it is dropped then.
        if (view == null) return
        // Marks the user as not logged in and stores the temporary token so that TempUserManager
        // can supply it later.
        manager.isLogin = false
        val tempManager = TempUserManager(context)
        tempManager.accessToken = token.access
        mAccessToken = token.access
        val presenter = HashtagPresenter()
        presenter.getHashtagWithVideo(this, token.access , mHashtag.slug)
    }

    override fun onGetTempUserFailure(error: FuelError) {
        if (view == null) return
        SnackbarUtils().toastSnackbar(context!!, refreshLayout, getString(R.string.msg_failure_loading))
    }

    override fun onResume() {
        super.onResume()
        appBar.addOnOffsetChangedListener(this)
    }

    override fun onPause() {
        super.onPause()
        appBar.removeOnOffsetChangedListener(this)
    }

    private fun setToolbar() {
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        toolbar.navigationIcon = ContextCompat.getDrawable(toolbar.context!!, R.drawable.ic_back)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        activity?.setTitle("")
    }


    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        // Swipe-to-refresh is enabled only at offset 0, when the app bar is fully expanded, so a
        // swipe down while it is collapsed scrolls the content instead of refreshing.
        refreshLayout.isEnabled = verticalOffset == 0
    }

    override fun onSuccessGetHashtag(hashtags: HashtagWithVideo) {
        if (view == null) return
        mHashtag = hashtags.hashtags

        // The join button is made visible for every hashtag except the one with exactly this name,
        // while the click listener below is attached in all cases.
        if (mHashtag.hashtag != "#การประกวด") {
            buttonJoinCover.visibility = View.VISIBLE
        }
        // The login state is read again at click time. A logged-in user gets a record-permission
        // request whose listener is the hosting activity, cast to MultiplePermissionsListener,
        // which throws if the activity does not implement it. Other users see the upload login
        // popup.
        buttonJoinCover.setOnClickListener { v ->
            val bundleAnalytics = BundleAnalytics(context!!)
            val bundle = bundleAnalytics.setBundleHashtagFlow(mHashtag)
            mFirebaseAnalyticsManager.sendLogEvent(EVENT_HASHTAG_JOIN, bundle)

            val isLogin = UserLoginManager(context).isLogin
            if (isLogin) {
                activity?.let {
                    val listener: MultiplePermissionsListener = activity as MultiplePermissionsListener
                    PermissionRequester(it, listener).requestRecordPermission()
                }
            } else {
                val loginPopup = LoginPopup.newInstance(LoginPopup.POPUP_UPLOAD_COVER, "")
                loginPopup.show(fragmentManager, "popup_login")
            }
        }
        // A null description throws here. An empty one sets the text view's height to 0 instead of
        // showing text.
        if (mHashtag.description!!.length > 0) {
            textDescription.text = mHashtag.description
        } else {
            textDescription.height = 0
        }
        // With no covers the grid is hidden, a placeholder is shown and mVideoList keeps its
        // earlier value.
        if (hashtags.covers.size > 0) {
            recyclerViewCover.visibility = View.VISIBLE
            layoutNoCover.visibility = View.GONE
            mVideoList = hashtags.covers
            setAdapter()
        } else {
            recyclerViewCover.visibility = View.GONE
            layoutNoCover.visibility = View.VISIBLE
        }
    }

    override fun onFailureGetHashtag(error: FuelError) {

    }

    fun setAdapter() {
        // Two columns, vertical. Nested scrolling is turned off so the grid moves with the
        // surrounding scrolling layout.
        val gridLayoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        recyclerViewCover.layoutManager = gridLayoutManager
        val freshAdapter = ContestFreshAdapter(mVideoList,  this)
        recyclerViewCover.isNestedScrollingEnabled = false
        // The grid layout manager is passed in twice, along with the fragment and the adapter.
        // Each call to setAdapter adds one more scroll listener.
        recyclerViewCover.addOnScrollListener(HashtagDetailScrollListener(gridLayoutManager, this, freshAdapter, gridLayoutManager))
        recyclerViewCover.adapter = freshAdapter
        // Setting this to null removes any fling handling attached to the RecyclerView.
        recyclerViewCover.onFlingListener = null
        freshAdapter.notifyDataSetChanged()
    }

    override fun onClick(position: Int) {
        val bundleAnalytics = BundleAnalytics(context!!)
        val bundle = bundleAnalytics.setBundleHashtagFlowVideoClick(mHashtag, mVideoList[position].slug)
        mFirebaseAnalyticsManager.sendLogEvent(EVENT_HASHTAG_VIDEO_CLICK, bundle)

        // The whole video list and the tapped index are handed on, so the viewer starts at that
        // video.
        startActivity(ViewVideoActivity.newIntent(context, mVideoList, position, false))
    }

    override fun onProfileClick(position: Int) {
        val bundleAnalytics = BundleAnalytics(context!!)
        // The same bundle builder as for video clicks is used; only the event name differs.
        val bundle = bundleAnalytics.setBundleHashtagFlowVideoClick(mHashtag, mVideoList[position].slug)
        mFirebaseAnalyticsManager.sendLogEvent(EVENT_HASHTAG_PROFILE, bundle)

        startActivity(UserActivity.newIntent(context, mVideoList[position].user.id))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When a launched activity returns RESULT_UPLOADED, the hosting activity finishes as well,
        // closing this screen.
        if (resultCode == UploadActivity.RESULT_UPLOADED) {
            activity?.finish()
        }
    }
}

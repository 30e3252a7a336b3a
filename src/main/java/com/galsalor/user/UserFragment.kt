/*
 * Shows a user's profile screen: a header, follow and unfollow controls, and a three-column grid
 * of that user's videos that loads more pages as it scrolls. Every resume or swipe-refresh runs
 * callApiData. When logged in, it sends the own-profile or other-profile requests; when not, it
 * first fetches a temporary token. The presenters call back into the listener methods here, which
 * fill the views and swap the shimmer placeholder for content. mProfile, mAccessToken, mVideoList
 * and mAdapter are shared by these callbacks and must be filled before later taps read them. A
 * blocked profile hides the grid behind an unblock button until the unblock request succeeds and
 * the data is reloaded.
 */
package com.galsalor.user

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.EndlessRecyclerViewScrollListener
import com.galsalor.ImageLoader
import com.galsalor.R
import com.galsalor.login.LoginPopup
import com.galsalor.login.UserLoginManager
import com.galsalor.model.Token
import com.galsalor.model.UserProfile
import com.galsalor.model.UserVideo
import com.galsalor.model.Video
import com.galsalor.user.follow.FollowUserListener
import com.galsalor.user.follow.FollowUserPresenter
import com.galsalor.user.remove.RemoveUserVideoListener
import com.galsalor.user.remove.RemoveUserVideoPresenter
import com.galsalor.user.temp.TempUserListener
import com.galsalor.user.temp.TempUserManager
import com.galsalor.user.temp.TempUserPresenter
import com.galsalor.user.unblock.UnblockUserPresenter
import com.galsalor.user.update.EditProfileActivity
import com.galsalor.user.video.UserVideoAdapter
import com.galsalor.user.video.VideoItemListener
import com.galsalor.user.video.VideoProfileListener
import com.galsalor.user.video.VideoProfilePresenter
import com.galsalor.utils.TextUtils
import com.galsalor.view.ViewVideoActivity
import kotlinx.android.synthetic.main.fragment_user.view.*

class UserFragment :
    Fragment(),
    UserProfileListener,
    VideoItemListener,
    TempUserListener,
    FollowUserListener,
    VideoProfileListener {
    // Supplies the login state, the owner's user id and the access token that callApiData reads.
    private lateinit var mManager: UserLoginManager
    // Starts from the fragment arguments. When true, the profile callback shows the unblock layout
    // and the video callback skips the grid. It is cleared after a temporary token arrives or an
    // unblock succeeds.
    private var isBlocked: Boolean = false

    // Holds a blank placeholder until onLoadUserProfileSuccess replaces it. The follow buttons and
    // the edit icon read it at tap time.
    private lateinit var mProfile: UserProfile

    // An empty string or the owner's id means the own profile; any other value is treated as
    // another user's id.
    private lateinit var mUserId: String
    // Set in callApiData when logged in, or in onGetTempUserSuccess for guests. Being lateinit, it
    // must be set by one of these before any request reads it.
    private lateinit var mAccessToken: String
    private lateinit var mTempUserManager: TempUserManager
    // Seeded from the loaded profile, then moved by one on each follow or unfollow success without
    // a reload.
    private var followerInt: Int = 0

    lateinit var mAdapter: UserVideoAdapter
    // Replaced on each first-page load and appended to by lazy loads. The adapter, the video
    // viewer and the removal dialog all index into it.
    private lateinit var mVideoList: ArrayList<Video>
    // Toggled by TextEditClickListener to switch the grid between normal and removal mode.
    internal var isEditVideo: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Created here because they need the attached context.
        mManager = UserLoginManager(context)
        mTempUserManager = TempUserManager(context)
        // Blank profile so the edit icon and follow taps have an object to read before the first
        // load returns.
        mProfile = UserProfile("", "", "", "", 0, 0, "", "", 0, 0, false, "")

        // An empty id falls back to the owner's id, which is itself empty when nobody is logged
        // in. A null id does not match the empty check and reaches the !! branch, so callers pass
        // either an id or an empty string.
        mUserId = if (arguments?.getString(BUNDLE_USER_ID) == "") {
            if (mManager.ownerUserId.isNotEmpty()) {
                mManager.ownerUserId
            } else {
                ""
            }
        } else {
            arguments!!.getString(BUNDLE_USER_ID)!!
        }

        // Requires the arguments bundle, as newInstance sets it.
        isBlocked = arguments?.getBoolean(BUNDLE_IS_BLOCK)!!
        // The shimmer stays visible and the content hidden until stopShimmerLoading swaps them
        // after a video result.
        view.shimmerContainer.visibility = View.VISIBLE
        view.shimmerContainer.startShimmer()
        view.refreshLayout.visibility = View.GONE
        // A pull reloads everything through callApiData. The spinner is cleared at once, not when
        // the requests finish.
        view.refreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                callApiData()
                view.refreshLayout.isRefreshing = false
            }
        })
        view.editProfileIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Sends whatever profile is loaded now, which is the blank placeholder if the
                // first load has not returned.
                val intent = EditProfileActivity.newIntent(context, mProfile)
                startActivity(intent)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from the edit screen or the video viewer shows fresh
        // data.
        callApiData()
    }

    // Picks the request pair. A logged-in user with an own or empty id loads the owner's profile
    // and videos; with another id, that user's. Guests request a temporary token, and
    // onGetTempUserSuccess then loads the data. The follow buttons are rebound on every call.
    private fun callApiData() {

        if (mManager.isLogin) {
            mAccessToken = mManager.accessToken

            if (mUserId == mManager.ownerUserId || mUserId == "") {
                UserProfilePresenter(this).getUserProfile(mAccessToken)
                VideoProfilePresenter(this).getUserVideo(mAccessToken)
            } else {
                UserProfilePresenter(this).getOtherProfile(mAccessToken, mUserId)
                VideoProfilePresenter(this).getOtherVideo(mAccessToken, mUserId)
            }

        } else {
            TempUserPresenter(this).getTempUser()
        }

        view?.buttonUnfollow?.setOnClickListener {


            // Reads mProfile.id at tap time, so it targets the profile loaded last.
            FollowUserPresenter(this).getUnfollowUser(mAccessToken, mProfile.id)

        }

        view?.buttonFollow?.setOnClickListener {


            // Guests get the login popup, built with the profile owner's name, instead of a follow
            // request.
            if (mManager.isLogin) {
                FollowUserPresenter(this).getFollowUser(mAccessToken, mProfile.id)
            } else {

                val dialog = LoginPopup.newInstance(
                    2,
                    mProfile.name
                )
                dialog.show(fragmentManager, "popup_login")
            }

        }
    }

    // Stores the profile and fills the header. Guests and viewers of another user get follow
    // controls and total shakes only. The owner gets current and total shakes, coins and the edit
    // icon, and the profile is handed to UserInfoManager. Any exception while filling the views,
    // including view!! on a detached fragment, is caught and ignored.
    override fun onLoadUserProfileSuccess(profile: UserProfile) {

        this.mProfile = profile

        try {
            ImageLoader.instance.loadUserPictureWithRoundedCorner(
                profile.pictureUrl,
                view!!.imageProfile
            )
            view?.textUsername?.text = profile.name
            view?.textDescription?.text = profile.description

            val link = view?.textWebsite

            // A null link hides the website row and clears its icon. The click listener is
            // attached either way and ignores a null url.
            if (profile.urlLink != null) {

                link?.text = profile.urlLink
                link?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_link, 0, 0, 0)

            } else {
                link?.visibility = View.GONE
                link?.height = 0
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                params.setMargins(0,0,0,0)
                link?.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
            }
            link?.setOnClickListener(UrlLinkClickListener(link,profile.urlLink))
            this.followerInt = profile.followers
            view?.textUserFollowers?.text = TextUtils().convertNumberToString(followerInt)

            /*
             * Another user's profile, or not logged in.
             */
            if (!mManager.isLogin ||
                (mUserId != mManager.ownerUserId && mUserId != "")
            ) {
                view?.editProfileIcon?.visibility = View.INVISIBLE
                view?.textTotalShakes?.visibility = View.GONE
                view?.layoutCoinUser?.visibility = View.GONE
                view?.textUserCoins?.visibility = View.GONE
                view?.textShakes?.text =
                    TextUtils().convertNumberToString(profile.totalShakes)

                // Unfollow shows only for a logged-in viewer whose profile reports isFollowed;
                // guests always see Follow.
                if(mManager.isLogin && profile.isFollowed){
                    view?.buttonUnfollow?.visibility = View.VISIBLE
                    view?.buttonFollow?.visibility = View.GONE
                }else {
                    view?.buttonFollow?.visibility = View.VISIBLE
                    view?.buttonUnfollow?.visibility = View.GONE
                }

                // Replaces the follow controls with the unblock layout.
                if(isBlocked){
                    visibleBlockUserLayout()
                }

            } else {

                // Own-profile branch: the same condition as above, inverted, so exactly one branch
                // runs per load.
                UserInfoManager().updateUserProfile(mManager, profile)
                view?.editProfileIcon?.visibility = View.VISIBLE
                // Here textShakes shows current shakes, while other users' profiles put total
                // shakes in it; the owner's total goes in textTotalShakes.
                view?.textShakes?.text = TextUtils().convertNumberToString(profile.currentShakes)
                view?.textTotalShakes?.visibility = View.VISIBLE
                view?.textTotalShakes?.text =
                    getString(
                        R.string.msg_profile_total_shakes,
                        TextUtils().convertNumberToString(profile.totalShakes)
                    )

                view?.layoutCoinUser?.visibility = View.VISIBLE
                view?.textUserCoins?.text = TextUtils().convertNumberToString(profile.coins)

                view?.buttonFollow?.visibility = View.GONE
                view?.buttonUnfollow?.visibility = View.GONE

            }

        } catch (e: Exception) {

        }
    }

    override fun onLoadUserProfileFailure(error: FuelError) {

    }

    // Stores the first page. A blocked profile only stops the shimmer and leaves the grid empty.
    // Otherwise a summary above zero builds the grid in default mode. For example, summary 12 sets
    // the clip text and builds the grid, while summary 0 sets the text and only stops the shimmer.
    override fun onLoadUserVideoSuccess(video: UserVideo) {
        mVideoList = video.videos

        if(isBlocked){
            stopShimmerLoading()
        } else {
            try {
                view?.textClip?.text = getString(R.string.msg_profile_total_clip, video.summary.toString())
                if (video.summary > 0) {
                    setAdapterType(UserVideoAdapter.recyclerViewDefaultType)

                    // The edit toggle appears only for the logged-in owner, using the same test as
                    // the profile callback.
                    if (!mManager.isLogin || (mUserId != mManager.ownerUserId && mUserId != "")) {
                        view?.textEdit?.visibility = View.GONE
                    } else {
                        view?.textEdit?.visibility = View.VISIBLE

                        view?.textEdit?.setOnClickListener(TextEditClickListener(view?.textEdit, this))
                    }

                } else {
                    stopShimmerLoading()
                }

            } catch (e: Exception) {

            }
        }

    }

    // Rebuilds the layout manager, the adapter and a scroll listener on every call. It runs on the
    // first load and on each edit-mode toggle, always over the same mVideoList.
    fun setAdapterType(type: Int) {
        val layoutManager = GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false)
        view?.recyclerView?.layoutManager = layoutManager
        mAdapter = UserVideoAdapter(mVideoList, this, type)
        view?.recyclerView?.isNestedScrollingEnabled = false
        // A local class, so it can reach the fragment's manager, token, list and adapter. It is
        // also its own VideoProfileListener, so lazy-load results return here and not to the
        // fragment.
        class EndlessScrollListener(private val type: Int, manager: GridLayoutManager) :
            EndlessRecyclerViewScrollListener(manager), VideoProfileListener {
            /**
             * totalItemsCount is the offset: with 30 items shown, the next request starts at 30.
             * The owner branch needs login and an exact owner-id match, so an empty mUserId takes
             * the other-user branch with mProfile.id.
             */
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                if (mManager.isLogin && mUserId == mManager.ownerUserId) {
                    VideoProfilePresenter(this).getLazyloadUserVideo(
                        mAccessToken,
                        totalItemsCount
                    )
                } else {
                    VideoProfilePresenter(this).getLazyloadOtherVideo(
                        mAccessToken,
                        mProfile.id,
                        totalItemsCount
                    )
                }
            }

            override fun onLoadUserVideoFailure(error: FuelError) {

            }

            /**
             * Appends the page and notifies only the new range. For example, the list grows from
             * 30 to 45 with 15 videos, so insertion starts at 45 - 15 = 30 with count 15.
             */
            override fun onLoadUserVideoSuccess(video: UserVideo) {
                if (mAdapter.equals(null)) {
                    setAdapterType(type)
                } else {
                    mVideoList.addAll(video.videos)
                    mAdapter.notifyItemRangeInserted(
                        mVideoList.size - video.videos.size,
                        video.videos.size
                    )
                }
            }
        }

        view?.recyclerView?.addOnScrollListener(EndlessScrollListener(type, layoutManager))
        view?.recyclerView?.adapter = mAdapter
        view?.recyclerView?.onFlingListener = null
        mAdapter.notifyDataSetChanged()
        stopShimmerLoading()

    }

    override fun onLoadUserVideoFailure(error: FuelError) {
        stopShimmerLoading()
        // A 401 on the video request leads to a temporary token, after which onGetTempUserSuccess
        // reloads as a guest.
        if (error.response.statusCode == 401) {
            TempUserPresenter(this).getTempUser()
        }
    }

    // Each step checks the current state first. Only the first call after loading swaps shimmer
    // for content; later calls change nothing.
    private fun stopShimmerLoading() {
        if (view?.refreshLayout?.isRefreshing == true) {
            view?.refreshLayout?.isRefreshing = false
        }

        if (view?.shimmerContainer?.visibility == View.VISIBLE) {
            view?.shimmerContainer?.stopShimmer()
            view?.shimmerContainer?.visibility = View.GONE
            view?.refreshLayout?.visibility = View.VISIBLE
        }

    }

    // Stores the guest token, sets the login manager to guest and clears the block flag. It then
    // loads mUserId as another user's profile and videos, whatever its value.
    override fun onGetTempUserSuccess(token: Token) {
        mTempUserManager.setAccessToken(token.access)
        this.mAccessToken = token.access
        mManager.isLogin = false
        isBlocked = false

        UserProfilePresenter(this).getOtherProfile(mAccessToken, mUserId)
        VideoProfilePresenter(this).getOtherVideo(mAccessToken, mUserId)


    }

    override fun onGetTempUserFailure(error: FuelError) {

    }

    override fun onFollowSuccess(profile: UserProfile) {
        // Shows the raw number, unlike the convertNumberToString form used when the profile loads.
        followerInt += 1
        view?.textUserFollowers?.text = followerInt.toString()
        view?.buttonUnfollow?.visibility = View.VISIBLE
        view?.buttonFollow?.visibility = View.GONE
    }

    override fun onFollowFailure(error: FuelError) {
        Toast.makeText(context, "Cannot follow this user now.", Toast.LENGTH_SHORT).show()
    }

    override fun onUnfollowSuccess(profile: UserProfile) {
        followerInt -= 1
        view?.textUserFollowers?.text = followerInt.toString()
        view?.buttonFollow?.visibility = View.VISIBLE
        view?.buttonUnfollow?.visibility = View.GONE
    }

    override fun onUnfollowFailure(error: FuelError) {
        Toast.makeText(context, "Cannot unfollow this user now.", Toast.LENGTH_SHORT).show()
    }

    override fun onClick(position: Int) {
        // Passes the whole current list and the tapped index to the viewer.
        startActivity(
            ViewVideoActivity.newIntent(
                context!!,
                mVideoList,
                position,
                true
            )
        )
    }

    // Opens a confirmation dialog for the video at position. Its title is the contest title, or
    // else the first hashtag, which needs hashtags to be non-null and non-empty. Confirming sends
    // the slug with the current token.
    override fun onRemoveVideo(position: Int) {

        val dialog = Dialog(context)
        dialog.setContentView(R.layout.layout_popup_remove_video)

        val window = dialog.window
        window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.CENTER)
        window?.setBackgroundDrawableResource(R.color.bg_popup_transparent)


        val textVideoName = dialog.findViewById<TextView>(R.id.textVideoName)
        textVideoName.text =
            if (mVideoList[position].contest != null){
                mVideoList[position].contest!!.title
            } else{
                mVideoList[position].hashtags!![0].hashtag
            }


        dialog.findViewById<TextView>(R.id.textCancelRemove).setOnClickListener(
            CancelRemoveClickListener(dialog)
        )

        val removeListener = object : RemoveUserVideoListener {
            override fun onRemoveSuccess(video: Video) {

                // position was captured when the dialog opened. The clip count is then taken from
                // the adapter's remaining item count.
                mAdapter.deleteItem(position)
                view?.textClip?.text = getString(R.string.msg_profile_total_clip, mAdapter.itemCount.toString())

                dialog.dismiss()

            }

            override fun onRemoveFailure(error: FuelError) {
                Toast.makeText(
                    context,
                    getString(R.string.mag_fail_remove_video, textVideoName.text),
                    Toast.LENGTH_SHORT
                ).show()
                dialog.dismiss()
            }
        }

        dialog.findViewById<TextView>(R.id.textConfirmRemove).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {

                // The slug is read at confirm time from the shared list.
                val videoSlug = mVideoList[position].slug
                RemoveUserVideoPresenter(removeListener).removeVideo(
                    mAccessToken,
                    videoSlug
                )
            }
        })

        dialog.show()

    }

    companion object {
        const val BUNDLE_USER_ID = "user:id"
        const val BUNDLE_IS_BLOCK = "user:isBlock"

        /**
         * Pass an empty string to show the owner's profile; isBlock opens the screen in the
         * blocked layout.
         */
        fun newInstance(userId: String?, isBlock: Boolean): UserFragment {
            val fragment = UserFragment()
            val bundle = Bundle()
            bundle.putString(BUNDLE_USER_ID, userId)
            bundle.putBoolean(BUNDLE_IS_BLOCK, isBlock)

            fragment.arguments = bundle
            return fragment
        }
    }

    // Hides the follow controls and the grid, shows the block layout with an unblock button, and
    // sets the clip count to 0. A successful unblock reverses this and clears the flag here and on
    // a hosting UserActivity. It then refreshes the options menu and reloads through callApiData.
    fun visibleBlockUserLayout(){
        view?.buttonFollow?.visibility = View.GONE
        view?.buttonUnfollow?.visibility = View.GONE

        val unblockListener = object : UnblockUserPresenter.UnblockUserListener{
            override fun getUnblockUserSuccess(profile: UserProfile) {
                view?.buttonUnblock?.visibility = View.GONE

                view?.recyclerView?.visibility = View.VISIBLE
                view?.layoutBlock?.visibility = View.GONE
                isBlocked = false
                (activity as? UserActivity)?.isBlocked = false
                activity?.invalidateOptionsMenu()
                callApiData()
            }

            override fun getUnblockUserFailure(error: FuelError) {

            }

        }

        view?.buttonUnblock?.visibility = View.VISIBLE

        view?.buttonUnblock?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                UnblockUserPresenter().unblockUser(unblockListener, mAccessToken, mUserId)
            }
        })
        view?.textClip?.text = getString(R.string.msg_profile_total_clip,"0")


        view?.recyclerView?.visibility = View.GONE
        view?.layoutBlock?.visibility = View.VISIBLE
    }
}

/*
 * Opens the profile's website link.
 */
private class UrlLinkClickListener(private val link: TextView?, private val url: String?) : View.OnClickListener {
    override fun onClick(v: View?) {
        // A null url does nothing. If no app can open the link, the ActivityNotFoundException is
        // caught and ignored.
        if (url != null) {
            try {
                link?.context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {

            }
        }
    }
}

/*
 * Toggles the video edit mode of the own profile.
 */
private class TextEditClickListener(private val textEdit: TextView?, private val fragment: UserFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Flips the flag and rebuilds the adapter with the matching type to switch the grid's
        // mode. The selected state marks the toggle as active.
        fragment.isEditVideo = !fragment.isEditVideo
        textEdit?.isSelected = fragment.isEditVideo
        fragment.setAdapterType(if (fragment.isEditVideo) UserVideoAdapter.recyclerViewRemoveVideo else UserVideoAdapter.recyclerViewDefaultType)
    }
}

/**
 * Closes the removal dialog without sending a request.
 */
private class CancelRemoveClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}

/*
 * Handles a tap on the follow control of a player row. A logged-in user triggers a follow request
 * through FollowUserPresenter with the holder's access token. On success, the row's follower text
 * goes up by one, the follow button is hidden and an analytics event is logged. A user who is not
 * logged in gets a login popup instead, which needs the holder's context to be an
 * AppCompatActivity. Unfollow and failure callbacks do nothing.
 */
package com.galsalor.view

import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.R
import com.galsalor.analytics.BundleAnalytics
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.login.LoginPopup
import com.galsalor.login.UserLoginManager
import com.galsalor.model.UserProfile
import com.galsalor.model.Video
import com.galsalor.user.follow.FollowUserListener
import com.galsalor.user.follow.FollowUserPresenter
import com.galsalor.utils.TextUtils

class FollowClickListener(
        private val holder: PlayerAdapter.ViewHolder,
        private val isContest: Boolean,
        private val video: Video,
        private val analyticsManager: FirebaseAnalyticsManager
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Login state is read from the holder's context when the tap happens, not when the
        // listener is built.
        if (UserLoginManager(holder.context).isLogin) {
            val listener = object : FollowUserListener {
                override fun onFollowSuccess(profile: UserProfile) {
                    val textUserFollowers = holder.itemView.findViewById<TextView>(R.id.textUserFollowers)
                    // An empty follower text is left empty, so a row that shows no count does not
                    // start showing one.
                    if (textUserFollowers.text.toString() != "") {
                        // For example, a followerCount of 41 shows the converted string for 42.
                        // holder.followerCount itself is not changed here.
                        holder.itemView.findViewById<TextView>(R.id.textUserFollowers).text = holder.context.getString(R.string.msg_follower_number, TextUtils().convertNumberToString(holder.followerCount + 1))
                    }
                    val buttonFollow = holder.itemView.findViewById<ImageView>(R.id.buttonFollowUser)
                    buttonFollow.visibility = View.GONE

                    // The contest is the analytics subject only for a contest video that actually
                    // has one. Otherwise the video's first hashtag is used.
                    val bundle = if (isContest && video.contest != null) {
                        BundleAnalytics(holder.context).setBundleVideoUser(video.contest!!, video.user.id)
                    } else {
                        BundleAnalytics(holder.context).setBundleVideoUser(video.hashtags!![0], video.user.id)
                    }
                    analyticsManager.sendLogEvent(holder.EVENT_VIDEO_FOLLOW, bundle)
                }

                override fun onUnfollowSuccess(profile: UserProfile) {

                }

                override fun onFollowFailure(error: FuelError) {
                }

                override fun onUnfollowFailure(error: FuelError) {
                }

            }

            FollowUserPresenter(listener).getFollowUser(holder.accessToken, video.user.id)
        } else {
            val loginPopup = LoginPopup.newInstance(LoginPopup.POPUP_FOLLOW, video.user.name)
            val supportFragmentManager = (holder.context as AppCompatActivity).supportFragmentManager
            loginPopup.show(supportFragmentManager, "popup_login")
        }
    }
}

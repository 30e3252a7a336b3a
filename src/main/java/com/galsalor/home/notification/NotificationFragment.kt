/*
 * Shows the signed-in user's notification feed in a pull-to-refresh list and opens the matching
 * screen when an entry is tapped. Each refresh, whether on resume, on pull or on the retry text,
 * checks connectivity and then asks a new NotificationFeedPresenter for the feed. The presenter
 * answers through the success or failure callback, which switch between the list, empty, offline
 * and login layouts. Video and contest taps go through their own presenters, whose success
 * callbacks start the viewing activity.
 */
package com.galsalor.home.notification

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.R
import com.galsalor.contest.ContestActivity
import com.galsalor.contest.interfaces.ContestWithVideoListener
import com.galsalor.contest.presenter.ContestPresenter
import com.galsalor.deeplink.VideoListener
import com.galsalor.deeplink.VideoPresenter
import com.galsalor.login.UserLoginManager
import com.galsalor.model.ContestWithVideo
import com.galsalor.model.NotificationFeed
import com.galsalor.model.Video
import com.galsalor.user.UserActivity
import com.galsalor.user.UserLoginFragment
import com.galsalor.utils.ConnectionUtils
import com.galsalor.utils.SnackbarUtils
import com.galsalor.view.ViewVideoActivity
import kotlinx.android.synthetic.main.fragment_notification.view.*

import java.util.ArrayList

class NotificationFragment : Fragment(), NotificationFeedPresenter.NotificationFeedListener,
    NotificationFeedAdapter.NotificationListener, ContestWithVideoListener, VideoListener {

    /**
     * Both are set in onViewCreated, and refresh and the tap handler read accessToken, so neither
     * may run before that.
     */
    private lateinit var mManager: UserLoginManager
    private lateinit var accessToken: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mManager = UserLoginManager(context)
        accessToken = mManager.accessToken
        this.view.refreshLayoutNoti.setOnRefreshListener {
            refresh()
        }

        this.view.textTryAgain.setOnClickListener {
            // A pull shows the spinner by itself, but retry must set it by hand; the success,
            // failure and offline paths each turn it off.
            this.view.refreshLayoutNoti.isRefreshing = true
            refresh()
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    /**
     * Offline, it shows the offline layout and stops the spinner without sending any request.
     * Online, it leaves the spinner running until a feed callback stops it.
     */
    private fun refresh() {
        val isConnected = ConnectionUtils().isConnected(context)
        if (isConnected) {
            view.layoutOnline.visibility = View.VISIBLE
            view.layoutOffline.visibility = View.GONE
            val presenter = NotificationFeedPresenter(this)
            presenter.getNotificationFeed(accessToken)
        } else {
            view.layoutOnline.visibility = View.GONE
            view.layoutOffline.visibility = View.VISIBLE
            view.refreshLayoutNoti.isRefreshing = false
        }
    }

    override fun onGetNotificationSuccess(notification: ArrayList<NotificationFeed>) {
        // The response can arrive after the view is destroyed, so it returns before touching any
        // layout.
        val view = view ?: return
        if (notification.size > 0) {
            setAdapter(notification)
        } else {
            view.layoutNoNoti.visibility = View.VISIBLE
            view.recyclerViewNotification.visibility = View.GONE
            if (view.refreshLayoutNoti.isRefreshing) {
                view.refreshLayoutNoti.isRefreshing = false
            }
        }
    }

    /**
     * A new adapter and layout manager are built on every non-empty load. The fragment is passed
     * as the tap listener, so taps reach onClickNotification.
     */
    private fun setAdapter(notification: ArrayList<NotificationFeed>) {
        view.layoutNoNoti.visibility = View.GONE
        view.recyclerViewNotification.visibility = View.VISIBLE
        val adapter = NotificationFeedAdapter(notification, this)
        view.recyclerViewNotification.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            this.isNestedScrollingEnabled = true
            this.adapter = adapter
            onFlingListener = null
        }
        adapter.notifyDataSetChanged()
        view.refreshLayoutNoti.isRefreshing = false
    }

    override fun onGetNotificationFailure(error: FuelError) {
        val view = view ?: return
        view.refreshLayoutNoti.isRefreshing = false
        view.layoutNoNoti.visibility = View.GONE
        view.recyclerViewNotification.visibility = View.GONE
        // A 401 marks the user logged out and embeds the login fragment in containerLogin. isAdded
        // guards the activity!! call, and commitAllowingStateLoss lets the swap run even after
        // state was saved. Any other error shows a snackbar.
        if (error.response.statusCode == 401 && isAdded) {
            mManager.setLogin(false)
            view.containerLogin.visibility = View.VISIBLE
            activity!!.supportFragmentManager.beginTransaction()
                .replace(R.id.containerLogin, UserLoginFragment.newInstance())
                .commitAllowingStateLoss()
        } else {
            SnackbarUtils().toastHomeSnackbar(
                context!!, view.rootview, getString(R.string.msg_failure_loading)
            )
        }
    }

    override fun onClickNotification(type: String, slug: String) {
        // Unknown types are ignored. For example, "new_contest" with slug s fetches contest s with
        // the token, and then onContestLoadSuccess opens it.
        when (type) {
            "new_follower" -> startActivity(UserActivity.newIntent(context, slug, false))
            "new_video" -> VideoPresenter(this).getVideoFromDeeplink(slug)
            "new_contest" -> ContestPresenter(this).getContest(slug, accessToken)
        }
    }

    override fun onContestLoadSuccess(contest: ContestWithVideo) {
        if (view == null) return
        ContestActivity.setFromDeeplink(false)
        startActivity(ContestActivity.newIntent(context, contest.contest))
    }

    override fun onContestLoadFailure(error: FuelError) {
    }

    override fun getVideoSuccess(video: Video) {
        if (view == null) return
        // ViewVideoActivity takes a list and a start index, so the single video goes in a one-item
        // list opened at index 0.
        val videoList = ArrayList<Video>()
        videoList.add(video)

        startActivity(ViewVideoActivity.newIntent(context, videoList, 0, true))
    }

    override fun getVideoFailure(error: FuelError) {
    }
}

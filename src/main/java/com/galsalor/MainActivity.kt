/*
 * Hosts the app's four-tab home screen, where a bottom navigation bar drives a non-swipeable view
 * pager holding recommended videos, discover, notifications and the owner's profile. At creation
 * it requests remote configs. On success the rates are stored through ConfigsManager, and for a
 * logged-in user a daily-access call follows. That call's success handler fetches the profile and
 * shows the daily check-in popup, so accessToken is only read after the login check has assigned
 * it. Selecting a tab restyles the bar and shifts the pager's bottom margin; back presses pop
 * fragments, close an open comment layout, or need a second press within 700 ms to leave.
 */
package com.galsalor

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.github.kittinunf.fuel.core.FuelError
import com.google.firebase.messaging.FirebaseMessaging
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.base.ForceUpdateChecker
import com.galsalor.base.MainApplication
import com.galsalor.comment.listener.CloseCommentListener
import com.galsalor.config.ConfigsListener
import com.galsalor.config.ConfigsManager
import com.galsalor.config.ConfigsPresenter
import com.galsalor.contest.DiscoverFragment
import com.galsalor.home.adapter.ViewPagerAdapter
import com.galsalor.home.notification.NotificationFragment
import com.galsalor.home.recommend.RecommendVideoFragment
import com.galsalor.login.UserLoginManager
import com.galsalor.model.AchieveResponse
import com.galsalor.model.Configs
import com.galsalor.model.UserProfile
import com.galsalor.reward.DailyAccessListener
import com.galsalor.reward.DailyAccessPresenter
import com.galsalor.reward.DailyCheckInPopup
import com.galsalor.user.UserInfoManager
import com.galsalor.user.UserLoginFragment
import com.galsalor.user.UserProfileListener
import com.galsalor.user.UserProfilePresenter
import com.galsalor.user.UserRootFragment
import com.galsalor.utils.SnackbarUtils
import com.galsalor.view.PlayerAdapter

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(),
        AHBottomNavigation.OnTabSelectedListener,
        CloseCommentListener,
        ConfigsListener,
        DailyAccessListener,
        UserProfileListener,
        ForceUpdateChecker.OnUpdateNeededListener,
        UserLoginFragment.LoginListener {

    // Screen name reported to analytics once, during onCreate.
    private val SCREEN_NAME = "home"

    // Tab indices follow the order in which items are added to bottomNavigation and fragments to
    // mAdapter, which is why onTabSelected can pass a tab position straight to
    // viewPager.currentItem.
    private var ARG_TAB_HOME_VIDEO = 0
    private val ARG_TAB_HOME_CONTEST = 1
    private val ARG_TAB_HOME_NOTIFICATION = 2
    private val ARG_TAB_HOME_USER = 3

    // Analytics event names, logged once each time a tab becomes newly selected.
    private val EVENT_TAB_HOME = "home_tab"
    private val EVENT_TAB_CONTEST = "discover_tab"
    private val EVENT_TAB_NOTIFICATION = "notification_tab"
    private val EVENT_TAB_PROFILE = "profile_tab"

    private lateinit var mFirebaseAnalyticsManager: FirebaseAnalyticsManager
    private lateinit var mConfigManager: ConfigsManager
    private lateinit var mManager: UserLoginManager
    private lateinit var mAdapter: ViewPagerAdapter
    // Last tab index passed to onTabSelected, including reselections.
    private var mPosition: Int = 0
    private var mUserId: String = ""
    // Daily-access reward list from configs, assigned only in onGetConfigsSuccess and later handed
    // to DailyCheckInPopup.
    private lateinit var mAchievementsRate: ArrayList<Int>
    private var isLogin: Boolean = false
    // Assigned only when the login check passes; onCallDailyAccessSuccess reads it safely because
    // the daily-access request is started only after this assignment.
    private lateinit var accessToken: String


    // The layout is set first so the synthetic views exist for setViewWithBottomNav. The managers
    // are built before getConfigs because its success callback uses mConfigManager and mManager.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        MainApplication().setDefaultLanguage(this)
        // This activity is passed as the OnUpdateNeededListener, so onUpdateNeeded is the path
        // that can show the force-update dialog.
        ForceUpdateChecker(this).check(this)

        mConfigManager = ConfigsManager(this)
        mManager = UserLoginManager(this)
        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(this, this)
        mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_NAME)
        // Subscribes this device to the "news" messaging topic on every creation.
        FirebaseMessaging.getInstance().subscribeToTopic("news")

        ConfigsPresenter(this).getConfigs()
        setViewWithBottomNav()

    }

    // Copies the exchange and reward rates into ConfigsManager and keeps the daily-access list in
    // memory. Only for a logged-in user does it start the daily-access request and send the owner
    // id to analytics.
    override fun onGetConfigsSuccess(config: Configs) {
        mConfigManager.setConfigBahtRate(config.bahtRate)
        mConfigManager.setConfigShakesRate(config.shakesRate)
        mConfigManager.setConfigCoinsRate(config.coinRate)
        mConfigManager.setRewardFirstLogin(config.achievementsRate.firstLogin)
        mConfigManager.setRewardFirstUpload(config.achievementsRate.firstUpload)
        mConfigManager.setRewardDailyComment(config.achievementsRate.dailyComment)
        mConfigManager.setRewardDailyShare(config.achievementsRate.dailyShare)
        mAchievementsRate = config.achievementsRate.dailyAccess
        isLogin = mManager.isLogin()
        if (isLogin) {
            accessToken = mManager.accessToken

            DailyAccessPresenter(this).getDailyAccess(accessToken)
            mFirebaseAnalyticsManager.sendUserId(mManager.ownerUserId)
        }
    }

    // Only a 401 status is handled, by marking the user as logged out; any other failure is
    // ignored.
    override fun onGetConfigsFailure(error: FuelError) {
        when {
            error.response.statusCode == 401 -> {
                isLogin = false
            }
        }
    }

    // The profile refresh is requested on every successful daily-access call, whatever
    // body.success says. The popup appears only when success is true, combining the server's
    // dailyAccess value with the reward list from configs.
    override fun onCallDailyAccessSuccess(body: AchieveResponse) {
        UserProfilePresenter(this).getUserProfile(accessToken)

        when {
            body.success -> {

                DailyCheckInPopup.newInstance(body.data.dailyAccess, mAchievementsRate)
                        .show(supportFragmentManager, "daily_popup")


            }
        }
    }

    // A failed daily-access call leaves the screen unchanged and shows no popup.
    override fun onCallDailyAccessFailure(error: FuelError) {

    }

    // Stores the fetched profile through UserInfoManager, using mManager for the login state it
    // writes to.
    override fun onLoadUserProfileSuccess(profile: UserProfile) {
        val userInfo = UserInfoManager()
        userInfo.updateUserProfile(mManager, profile)

    }

    override fun onLoadUserProfileFailure(error: FuelError) {

    }

    // Items are added in the same order as the fragments below, so tab N always shows page N.
    private fun setViewWithBottomNav() {
        val item1 = AHBottomNavigationItem(
                R.string.title_recommend,
                R.drawable.ic_nav_home_video_outline,
                R.color.ss_white)
        val item2 = AHBottomNavigationItem(
                R.string.title_discover,
                R.drawable.ic_nav_home_discover_outline,
                R.color.ss_white)
        val item3 = AHBottomNavigationItem(
                R.string.title_notification,
                R.drawable.ic_nav_notification_outline,
                R.color.ss_white)
        val item4 = AHBottomNavigationItem(
                R.string.title_profile,
                R.drawable.ic_nav_home_user_outline,
                R.color.ss_white)

        bottomNavigation.addItem(item1)
        bottomNavigation.addItem(item2)
        bottomNavigation.addItem(item3)
        bottomNavigation.addItem(item4)

        // Styles the bar for whichever tab is current at setup, matching what onTabSelected and
        // setOtherTabView apply for that tab.
        val isVideoFragment = bottomNavigation.currentItem == ARG_TAB_HOME_VIDEO

        when {
            isVideoFragment -> {
                bottomNavigation.setDefaultBackgroundColor(
                        ContextCompat.getColor(
                                bottomNavigation.context,
                                R.color.bg_tab_transparent)
                )
                viewLine.visibility = View.VISIBLE
            }
            !isVideoFragment -> {
                bottomNavigation.setDefaultBackgroundColor(
                        ContextCompat.getColor(
                                bottomNavigation.context,
                                R.color.toolbar_velvet))
                viewLine.visibility = View.GONE
            }
        }

        bottomNavigation.accentColor = ContextCompat.getColor(bottomNavigation.context, R.color.ss_white)
        bottomNavigation.inactiveColor = ContextCompat.getColor(bottomNavigation.context, R.color.ss_grey)
        bottomNavigation.setTitleTypeface(ResourcesCompat.getFont(bottomNavigation.context, R.font.kanit))
        bottomNavigation.setUseElevation(false)
        bottomNavigation.isForceTint = true
        bottomNavigation.titleState = AHBottomNavigation.TitleState.ALWAYS_SHOW


        // The owner id is read before the fragments are built because the profile tab is created
        // with it.
        mUserId = UserLoginManager(this).ownerUserId

        mAdapter = ViewPagerAdapter(supportFragmentManager)

        mAdapter.setFragment(
                RecommendVideoFragment.newInstance()
        )
        mAdapter.setFragment(DiscoverFragment())
        mAdapter.setFragment(NotificationFragment())
        mAdapter.setFragment(
                UserRootFragment.newInstance(mUserId, isFromSwipe = false, isBlock = false)
        )

        // Swiping is turned off, so pages change only through the bottom navigation.
        viewPager.setPagingEnabled(false)
        viewPager.adapter = mAdapter

        // The listener is registered after the adapter is attached, so onTabSelected always has
        // pages to move to.
        bottomNavigation.setOnTabSelectedListener(this)
    }

    // After a login completes, the screen jumps back to the video tab.
    override fun loggedIn() {
        bottomNavigation.setCurrentItem(ARG_TAB_HOME_VIDEO)
    }

    // Returns false when a tab is reselected, leaving the page, styling and analytics untouched,
    // and true otherwise. For example, tapping Discover while on Home gives position 1 with
    // wasSelected false, so setOtherTabView runs, discover_tab is logged and the pager moves to
    // page 1.
    override fun onTabSelected(position: Int, wasSelected: Boolean): Boolean {

        mPosition = position

        val paramsVideo = viewPager
                .layoutParams as ViewGroup.MarginLayoutParams


        if (wasSelected) {
            return false
        } else {
            when (position) {
                ARG_TAB_HOME_VIDEO -> {
                    bottomNavigation.setDefaultBackgroundColor(
                            ContextCompat.getColor(
                                    this,
                                    R.color.bg_tab_transparent)
                    )

                    viewLine.visibility = View.VISIBLE

                    // The video tab uses zero margins, so the pager extends beneath the
                    // transparent bar.
                    paramsVideo.setMargins(0, 0, 0, 0)

                    mFirebaseAnalyticsManager.sendLogEvent(EVENT_TAB_HOME, Bundle())

                }
                ARG_TAB_HOME_CONTEST -> {
                    setOtherTabView()

                    mFirebaseAnalyticsManager.sendLogEvent(EVENT_TAB_CONTEST, Bundle())

                }
                ARG_TAB_HOME_NOTIFICATION -> {
                    setOtherTabView()

                    mFirebaseAnalyticsManager.sendLogEvent(EVENT_TAB_NOTIFICATION, Bundle())

                }
                ARG_TAB_HOME_USER -> {
                    setOtherTabView()

                    mFirebaseAnalyticsManager.sendLogEvent(EVENT_TAB_PROFILE, Bundle())

                }

            }

            // The page index equals the tab position because both lists were built in the same
            // order.
            viewPager.currentItem = position

            return true
        }
    }

    // Shared styling for the three non-video tabs: an opaque bar and a hidden divider line.
    private fun setOtherTabView() {
        val paramsVideo = viewPager
                .layoutParams as ViewGroup.MarginLayoutParams

        bottomNavigation.setDefaultBackgroundColor(
                ContextCompat.getColor(
                        this,
                        R.color.toolbar_velvet))

        viewLine.visibility = View.GONE

        // Leave room for the opaque bottom bar on non-video tabs
        paramsVideo.setMargins(0, 0, 0, resources.getDimension(R.dimen.grid_space_48).toInt())

    }

    // Flag read and cleared by onBackPressed; it lives in the companion object so it can be
    // reached without an activity instance.
    companion object {
        var isCommentLayoutShow = false
    }

    // True during the 700 ms window that follows the first exit press.
    private var isDoubleBackToExitPressedOnce = false

    // Back handling has a fixed priority: first pop the fragment back stack, then close an open
    // comment layout, and only then use the double-press-to-exit check.
    override fun onBackPressed() {
        val fragmentManager = this@MainActivity.supportFragmentManager
        val count = fragmentManager.backStackEntryCount

        when {
            count > 0 -> {
                fragmentManager.popBackStack()
                isCommentLayoutShow = false

            }
            isCommentLayoutShow -> {
                isCommentLayoutShow = false
                super.onBackPressed()
            }
            else -> {
                if (isDoubleBackToExitPressedOnce || count != 0) {
                    super.onBackPressed()
                }

                // A second back press within the delay exits the app
                isDoubleBackToExitPressedOnce = true
                SnackbarUtils()
                        .toastBeforeExitApp(this,
                                this.rootviewHome,
                                this.getString(R.string.snackbar_exit_app))

                // Closes the window after 700 ms. For example, a press at 0 ms shows the snackbar,
                // and a second press at 500 ms reaches super.onBackPressed. At 800 ms the flag is
                // false again, so the next press shows the snackbar again.
                Handler().postDelayed({
                    isDoubleBackToExitPressedOnce = false
                }, 700)
            }

        }
    }

    // After the comment view closes, writes the new count into the video list row at that adapter
    // position, looking up the list by its view id in the current layout. A row that is not laid
    // out is left alone; its count is fetched again when it is bound.
    override fun onCloseComment(numComment: Int, position: Int) {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerViewVideo)

        val viewHolder = recyclerView.findViewHolderForAdapterPosition(position) as PlayerAdapter.ViewHolder?

        viewHolder?.itemView?.findViewById<TextView>(R.id.videoComment)?.text = numComment.toString()
        isCommentLayoutShow = false

    }

    // Because the dialog is not cancelable, it can only be left through the update button. That
    // button opens updateUrl with ACTION_VIEW in a new task and then cancels the dialog.
    override fun onUpdateNeeded(updateUrl: String, updateVersion: String) {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(this.getString(R.string.title_force_update))

        // The message string is formatted with the required version.
        alertDialog.setMessage(this.getString(R.string.msg_force_update, updateVersion))
        alertDialog.setCancelable(false)
        alertDialog.setPositiveButton(R.string.msg_update) { di, _ ->
            val intent = Intent(Intent.ACTION_VIEW,
                    Uri.parse(updateUrl))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            this@MainActivity.startActivity(intent)

            di.cancel()
        }
        alertDialog.show()
    }

}

/*
 * Shows one contest. The contest comes from the fragment arguments, and the screen loads that
 * contest's video lists through ContestPresenter. A logged-in user's stored token is used for the
 * request; otherwise a temporary-user token is fetched first and the load starts from its success
 * callback. A shimmer placeholder covers the screen until a success or failure callback swaps it
 * for the refresh layout. On success the ViewFlipper shows either a tabbed video pager or a
 * no-video layout with rewards, and join buttons and tab changes send Firebase analytics events.
 * State such as mIsOnGoing, tabPosition and the swipe flags is shared across repeated loads from
 * pull-to-refresh and onResume.
 */
package com.galsalor.contest

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.NestedScrollView
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper

import com.facebook.shimmer.ShimmerFrameLayout
import com.github.kittinunf.fuel.core.FuelError
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.galsalor.ImageLoader
import com.galsalor.NoSwipePager
import com.galsalor.PermissionRequester
import com.galsalor.R
import com.galsalor.analytics.BundleAnalytics
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.base.MainApplication
import com.galsalor.contest.interfaces.ContestWithVideoListener
import com.galsalor.contest.popup.PopupInfoContest
import com.galsalor.contest.presenter.ContestPresenter
import com.galsalor.home.adapter.ViewPagerAdapter
import com.galsalor.login.LoginPopup
import com.galsalor.login.UserLoginManager
import com.galsalor.model.Contest
import com.galsalor.model.ContestWithVideo
import com.galsalor.model.Token
import com.galsalor.upload.UploadActivity
import com.galsalor.user.temp.TempUserListener
import com.galsalor.user.temp.TempUserManager
import com.galsalor.user.temp.TempUserPresenter
import com.galsalor.utils.SnackbarUtils
import com.galsalor.utils.TextUtils
import com.galsalor.utils.TimeUtils

/**
 * Presenters report results through the ContestWithVideoListener and TempUserListener callbacks.
 * The AppBarLayout offset callback decides whether pull-to-refresh is allowed.
 */
class ContestDetailFragment : Fragment(), ContestWithVideoListener, AppBarLayout.OnOffsetChangedListener, TempUserListener {

    lateinit var manager: UserLoginManager
    /**
     * These are ViewFlipper child indices: 0 holds the video pager and 1 holds the no-video
     * layout.
     */
    private var layoutHaveVideo = 0
    private val layoutNoVideo = 1
    /**
     * Set by setContestInfo in onViewCreated before any load can finish, so the join popup can
     * read it later.
     */
    private lateinit var mTimeleft : String
    private lateinit var mShimmerContainer: ShimmerFrameLayout
    private lateinit var mViewFlipper: ViewFlipper
    /**
     * Holds either the logged-in user's token or the temporary-user token, whichever refresh last
     * obtained.
     */
    private lateinit var accessToken : String
    /**
     * onPageScrolled writes onSwipe while notSended is set, and onPageSelected reads onSwipe to
     * choose between the tab and swipe-tab events.
     */
    private var notSended = true
    private var onSwipe = false
    /**
     * Remembers the last selected page so a reload can reselect the same tab.
     */
    private var tabPosition = 0
    lateinit var mFirebaseAnalyticsManager: FirebaseAnalyticsManager
    private val EVENT_CONTEST_JOIN = "contest_join"
    private val EVENT_CONTEST_TAB = "contest_tab"
    private val EVENT_CONTEST_SWIPETAB = "contest_swipetab"
    private val EVENT_CONTESTENDED_JOIN = "contestended_join"
    private val SCREEN_NAME = "contest"
    /**
     * Derived as !mContest.isEnd in onViewCreated. An ended contest gets grey, non-clickable join
     * buttons and only the ranking page.
     */
    private var mIsOnGoing = true
    lateinit var mTempUserManager: TempUserManager


    /**
     * Members of a companion object are shared by every instance, so mContest holds the contest of
     * whichever fragment ran onViewCreated last.
     */
    companion object {

        private const val BUNDLE_KEY_CONTEST = "contest:contest"
        lateinit var mContest: Contest

        /**
         * The contest is stored as a Parcelable in the arguments so it survives recreation;
         * onViewCreated reads it back with the same key.
         */
        fun newInstance(contest: Contest): ContestDetailFragment {
            val fragment = ContestDetailFragment()
            val bundle = Bundle()
            bundle.putParcelable(BUNDLE_KEY_CONTEST, contest)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Sent with ended-contest join events. It keeps its initial value until a page is selected,
     * after which it holds the localized tab title.
     */
    private var currentTab = "hit"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_contest_detail, container, false)
    }


    /**
     * The order of steps matters here. Both managers must exist before refresh reads
     * manager.isLogin, and mContest must be set before refresh uses its slug and before
     * setContestInfo runs. Until stopShimmerLoading runs, the shimmer stays visible and the
     * refresh layout stays hidden.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mViewFlipper = view.findViewById(R.id.viewFlipper)
        mShimmerContainer = view.findViewById(R.id.shimmerContainer)
        manager = UserLoginManager(context)
        mTempUserManager = TempUserManager(context)

        MainApplication().setDefaultLanguage(context!!)

        mShimmerContainer.startShimmer()
        mContest = arguments!!.getParcelable(BUNDLE_KEY_CONTEST)!!
        mIsOnGoing = !mContest.isEnd
        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(context!!, activity!!)
        mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_NAME)
        setToolbar()
        // The spinner is cleared at once rather than when the load finishes; the new content
        // appears whenever the presenter callback arrives.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            refresh()
            requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
        }

        mShimmerContainer.visibility = View.VISIBLE
        mShimmerContainer.startShimmer()
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).visibility = View.GONE
        refresh()
        setContestInfo(mContest)

    }

    private fun setToolbar() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        (this.activity as AppCompatActivity).setSupportActionBar(toolbar)
        val upArrow = ContextCompat.getDrawable(toolbar.context, R.drawable.ic_back)
        toolbar.navigationIcon = upArrow
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
        (activity as AppCompatActivity).title = ""
    }

    /**
     * Only the logged-in branch requests the contest directly. The other branch requests a
     * temporary user, and onGetTempUserSuccess then issues the contest request with the new token.
     */
    private fun refresh(){
        if (manager.isLogin) {
            accessToken = manager.accessToken
            ContestPresenter(this).getContest(mContest.slug, accessToken)
        } else {
            TempUserPresenter(this).getTempUser()
        }
    }

    /**
     * Marks the session as not logged in and saves the temporary token in TempUserManager. It then
     * loads the contest with that token.
     */
    override fun onGetTempUserSuccess(token: Token) {
        manager.isLogin = false
        mTempUserManager.accessToken = token.access
        accessToken = token.access
        ContestPresenter(this).getContest(mContest.slug, token.access)
    }

    /**
     * The callback can arrive after the view is destroyed, and requireView would then throw.
     */
    override fun onGetTempUserFailure(error: FuelError) {
        if (view == null) return
        stopShimmerLoading()
        showSnackbarForFailure()
    }

    /**
     * Pull-to-refresh is enabled only while the app bar is fully expanded (offset 0). Any collapse
     * gives a non-zero offset and disables the gesture, so a downward drag does not start a
     * refresh.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isEnabled = verticalOffset == 0
    }

    /**
     * The listener is added here and removed in onPause, so only a resumed fragment reacts. Each
     * resume also reloads the contest.
     */
    override fun onResume() {
        super.onResume()
        requireView().findViewById<AppBarLayout>(R.id.appBar).addOnOffsetChangedListener(this)
        refresh()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<AppBarLayout>(R.id.appBar).removeOnOffsetChangedListener(this)
    }

    /**
     * Any other result code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result code 201 closes the hosting activity
        if (resultCode == UploadActivity.RESULT_UPLOADED) {
            activity?.finish()
        }
    }

    /**
     * Fills the no-video layout with the cover image, remaining time, join count, title and
     * description, and recomputes mTimeleft along the way.
     */
    private fun setContestInfoNoContest(contest: Contest) {
        ImageLoader.instance.loadCoverContest(
            contest.coverImage!!,
            requireView().findViewById(R.id.imageCoverNoContent)
        )
        mTimeleft = TimeUtils(context!!).getTextTimeLeft(contest.expireDate!!)

        requireView().findViewById<TextView>(R.id.textExpireNoContent).text = mTimeleft
        requireView().findViewById<TextView>(R.id.textJoinNoContent).text =
            getString(
                R.string.msg_joins,
                contest.count
            )
        requireView().findViewById<TextView>(R.id.textTitleNoContent).text = contest.title
        requireView().findViewById<TextView>(R.id.textDescriptionNoContent).text =
            contest.description
    }

    /**
     * Computes the remaining-time text once, for the join popup, and sets the toolbar title.
     */
    private fun setContestInfo(contest: Contest) {
        mTimeleft = TimeUtils(context!!).getTextTimeLeft(contest.expireDate!!)
        requireView().findViewById<TextView>(R.id.textToolbar).text = contest.title
    }

    /**
     * Used when the release date has not yet been reached. It switches to the no-video child,
     * replaces the expiry and headline texts with not-started messages and turns the join button
     * into a non-clickable daily-contest style.
     */
    private fun notReadyDailyContest(contest: Contest){
        ImageLoader.instance.loadCoverContest(
            contest.coverImage!!,
            requireView().findViewById(R.id.imageCoverNoContent)
        )
        mViewFlipper.displayedChild = layoutNoVideo
        requireView().findViewById<NestedScrollView>(R.id.layoutNoContest).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.layoutRewardDetailNoContent).visibility =
            View.VISIBLE
        requireView().findViewById<TextView>(R.id.textExpireNoContent).text = getString(R.string.msg_contest_no_begin)
        requireView().findViewById<TextView>(R.id.textJoinNoContent).text =
            getString(
                R.string.msg_joins,
                contest.count
            )
        requireView().findViewById<TextView>(R.id.textTitleNoContent).text = contest.title
        requireView().findViewById<TextView>(R.id.textDescriptionNoContent).text =
            contest.description
        requireView().findViewById<TextView>(R.id.textTitleNoContest).text = getString(R.string.title_contest_no_begin)
        // Release date "yyyy-MM-ddT..." shown as dd/MM/yyyy
        val textDate =contest.releaseDate!!.split("T")[0].split("-").toTypedArray()
        val dateString = textDate[2]+"/"+textDate[1]+"/"+textDate[0]

        requireView().findViewById<TextView>(R.id.textMsgNoContest).text = getString(R.string.msg_contest_begin_date,dateString)

        requireView().findViewById<Button>(R.id.buttonJoinContestNoContent).isClickable = false
        requireView().findViewById<Button>(R.id.buttonJoinContestNoContent).background =
            ContextCompat.getDrawable(requireView().findViewById<Button>(R.id.buttonJoinContestNoContent).context, R.drawable.gradient_daily_contest)
    }

    /**
     * A not-yet-released contest returns early after its own layout is shown. Otherwise the
     * buttons are styled for ongoing or ended, one of the two layouts is chosen, and the pages are
     * built. Any exception inside the try skips the remaining setup, but stopShimmerLoading still
     * runs afterwards.
     */
    override fun onContestLoadSuccess(contest: ContestWithVideo) {
        if (view == null) return
        if(this.isAdded){
            if(TimeUtils(context!!).checkIsContestNotBegin(contest.contest.releaseDate!!)){
                notReadyDailyContest(contest.contest)
                stopShimmerLoading()
                return
            }
        }

        try {

            // Both join buttons are disabled because either layout may be the one displayed.
            if(!mIsOnGoing) {

                requireView().findViewById<Button>(R.id.buttonJoinContest).isClickable = false
                requireView().findViewById<Button>(R.id.buttonJoinContest).text =
                    requireView().findViewById<Button>(R.id.buttonJoinContest).resources.getText(R.string.title_cannot_join_contest)
                requireView().findViewById<Button>(R.id.buttonJoinContest).background =
                    ContextCompat.getDrawable(
                        requireView().findViewById<Button>(R.id.buttonJoinContest).context,
                        R.drawable.gradient_button_gray
                    )

                requireView().findViewById<Button>(R.id.buttonJoinContestNoContent).isClickable =
                    false
                requireView().findViewById<Button>(R.id.buttonJoinContestNoContent).text =
                    requireView().findViewById<Button>(R.id.buttonJoinContestNoContent).resources.getText(
                        R.string.title_cannot_join_contest
                    )
                requireView().findViewById<Button>(R.id.buttonJoinContestNoContent).background =
                    ContextCompat.getDrawable(
                        requireView().findViewById<Button>(R.id.buttonJoinContestNoContent).context,
                        R.drawable.gradient_button_gray
                    )
            }

            // With no top, hot or fresh videos, the no-video layout is shown. The text uses the
            // contest passed in arguments, while rewards come from the loaded contest.
            if (contest.top.size == 0 && contest.hot.size == 0 && contest.fresh.size == 0) {
                setContestInfoNoContest(mContest)
                mViewFlipper.displayedChild = layoutNoVideo
                requireView().findViewById<NestedScrollView>(R.id.layoutNoContest).visibility =
                    View.VISIBLE
                requireView().findViewById<FrameLayout>(R.id.layoutRewardDetailNoContent).visibility =
                    View.VISIBLE
                // Up to four reward shake counts fill the slots in order. With two rewards, for
                // example, only the 1st and 2nd labels change and the 3rd and 4th keep their
                // layout text.
                if (contest.contest.rewards!!.size > 0) requireView().findViewById<TextView>(R.id.rewardShake1st).text =
                    TextUtils().convertShakeToString(contest.contest.rewards!![0].shakes)
                if (contest.contest.rewards!!.size > 1) requireView().findViewById<TextView>(R.id.rewardShake2nd).text =
                    TextUtils().convertShakeToString(contest.contest.rewards!![1].shakes)
                if (contest.contest.rewards!!.size > 2) requireView().findViewById<TextView>(R.id.rewardShake3rd).text =
                    TextUtils().convertShakeToString(contest.contest.rewards!![2].shakes)
                if (contest.contest.rewards!!.size > 3) requireView().findViewById<TextView>(R.id.rewardShake4th).text =
                    TextUtils().convertShakeToString(contest.contest.rewards!![3].shakes)
                    // This listener is attached whatever the reward count, because the preceding
                    // if covers only the 4th-reward assignment. Logged-in users on an ongoing
                    // contest log a join and request record permission. On an ended contest they
                    // only log the ended-join event, and guests get the login popup.
                    requireView().findViewById<Button>(R.id.buttonJoinContestNoContent)
                        .setOnClickListener {

                            if (manager.isLogin) {
                                if (mIsOnGoing) {
                                    val bundleAnalytics =
                                        BundleAnalytics(context!!).setBundleUploadFlowWithContest(
                                            mContest
                                        )
                                    mFirebaseAnalyticsManager.sendLogEvent(
                                        EVENT_CONTEST_JOIN,
                                        bundleAnalytics
                                    )
                                    // The hosting activity is cast to MultiplePermissionsListener,
                                    // so it must implement that interface or the cast throws.
                                    activity?.let {
                                        PermissionRequester(
                                            it,
                                            activity as MultiplePermissionsListener
                                        ).requestRecordPermission()
                                    }
                                } else {

                                    val bundleAnalytics =
                                        BundleAnalytics(context!!).setBundleContestFlowContest(
                                            mContest,
                                            currentTab,
                                            mIsOnGoing
                                        )
                                    mFirebaseAnalyticsManager.sendLogEvent(
                                        EVENT_CONTESTENDED_JOIN,
                                        bundleAnalytics
                                    )
                                }
                            } else {

                                LoginPopup.newInstance(LoginPopup.POPUP_UPLOAD_CONTEST, "").show(fragmentManager, "popup_login")
                            }

                    }

            } else {

                mViewFlipper.displayedChild = layoutHaveVideo
                requireView().findViewById<Button>(R.id.buttonJoinContest)
                    .setOnClickListener {
                        // On an ongoing contest the click logs a join and opens the info popup
                        // with the precomputed time-left text. On an ended contest it only logs
                        // the ended-join event.
                        if (mIsOnGoing) {

                            val bundleAnalytics =
                                BundleAnalytics(context!!).setBundleUploadFlowWithContest(
                                    mContest
                                )
                            mFirebaseAnalyticsManager.sendLogEvent(
                                EVENT_CONTEST_JOIN,
                                bundleAnalytics
                            )

                            PopupInfoContest.newInstance(
                                contest.contest,
                                mTimeleft
                            ).show(fragmentManager!!, "popup_info")
                        } else {

                            val bundleAnalytics =
                                BundleAnalytics(context!!).setBundleContestFlowContest(
                                    mContest,
                                    currentTab,
                                    mIsOnGoing
                                )
                            mFirebaseAnalyticsManager.sendLogEvent(
                                EVENT_CONTESTENDED_JOIN,
                                bundleAnalytics
                            )
                        }
                    }

                // The ranking page is always first. Hot and fresh follow only for ongoing
                // contests, so page positions 0, 1 and 2 match the three titles in onPageSelected.
                val viewPagerAdapter = ViewPagerAdapter(fragmentManager!!)
                viewPagerAdapter.setFragment(
                    RankingContestFragment.newInstance(
                        contest.top,
                        mIsOnGoing,
                        mContest
                    )
                )

                if (mIsOnGoing) {
                    viewPagerAdapter.setFragment(
                        HotContestFragment.newInstance(
                            contest.hot,
                            mContest
                        )
                    )
                    viewPagerAdapter.setFragment(FreshContestFragment.newInstance(contest.fresh,
                        mContest))

                    requireView().findViewById<NoSwipePager>(R.id.viewPager).setPagingEnabled(true)
                    requireView().findViewById<NoSwipePager>(R.id.viewPager).adapter =
                        viewPagerAdapter
                    // Every load passes through here again, on refresh and on resume. Clearing old
                    // listeners first keeps them from stacking up and logging each tab change
                    // several times.
                    requireView().findViewById<NoSwipePager>(R.id.viewPager).clearOnPageChangeListeners()
                    requireView().findViewById<NoSwipePager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
                        override fun onPageScrollStateChanged(state: Int) {

                        }

                        override fun onPageScrolled(
                            position: Int,
                            positionOffset: Float,
                            positionOffsetPixels: Int
                        ) {
                            // A non-zero pixel offset means the page change comes from a swipe
                            if(notSended){
                                onSwipe = positionOffsetPixels>0
                            }
                        }

                        // The position indexes the three-title list, so position 1 gives the hot
                        // title. That title becomes currentTab and is logged as a tab event, or as
                        // a swipe-tab event if onSwipe was set while scrolling.
                        override fun onPageSelected(position: Int) {
                            var tabTitles = arrayListOf(getString(R.string.title_contest_top), getString(
                                R.string.title_contest_hot), getString(R.string.title_contest_fresh))

                            tabPosition = position
                            currentTab = tabTitles[position]

                            val bundleAnalytics =
                                BundleAnalytics(context!!).setBundleContestFlowContest(mContest, tabTitles[position], mIsOnGoing)
                            if(!onSwipe){
                                mFirebaseAnalyticsManager.sendLogEvent(
                                    EVENT_CONTEST_TAB,
                                    bundleAnalytics
                                )
                            }else{
                                mFirebaseAnalyticsManager.sendLogEvent(
                                    EVENT_CONTEST_SWIPETAB,
                                    bundleAnalytics
                                )
                            }
                            notSended = true

                        }

                    })
                    // The tab texts are assigned after setupWithViewPager because that call
                    // rebuilds the tabs from the adapter.
                    requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById<NoSwipePager>(R.id.viewPager))
                    requireView().findViewById<TabLayout>(R.id.tabLayout)
                        .getTabAt(0)?.text = getString(R.string.title_contest_top)
                    requireView().findViewById<TabLayout>(R.id.tabLayout)
                        .getTabAt(1)?.text = getString(R.string.title_contest_hot)
                    requireView().findViewById<TabLayout>(R.id.tabLayout)
                        .getTabAt(2)?.text = getString(R.string.title_contest_fresh)


                } else {
                    // An ended contest has only the ranking page, so the tab strip is hidden.
                    requireView().findViewById<NoSwipePager>(R.id.viewPager).setPagingEnabled(true)
                    requireView().findViewById<NoSwipePager>(R.id.viewPager).adapter = viewPagerAdapter
                    requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById<NoSwipePager>(R.id.viewPager))
                    requireView().findViewById<TabLayout>(R.id.tabLayout).visibility =
                        View.GONE
                }
            }

            // Restores the remembered tab after a reload. When that position does not exist,
            // getTabAt returns null and nothing is selected.
            requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(tabPosition)?.select()

        } catch (e: Exception) {
        }


        stopShimmerLoading()
    }

    /**
     * A 401 means the token was rejected. A new temporary user is then requested, and its success
     * callback retries the load. Any other error ends loading and shows the failure snackbar.
     */
    override fun onContestLoadFailure(error: FuelError) {
        if (view == null) return
        if (error.response.statusCode == 401) {
            TempUserPresenter(this).getTempUser()
        } else {
            stopShimmerLoading()
            showSnackbarForFailure()
        }
    }

    /**
     * Greys the join button as well as showing the message, since no contest data backs it.
     */
    private fun showSnackbarForFailure(){
        requireView().findViewById<Button>(R.id.buttonJoinContest).background =
            ContextCompat.getDrawable(context!!, R.drawable.gradient_button_gray)
        SnackbarUtils().toastSnackbar(context!!,requireView().findViewById<LinearLayout>(R.id.rootview),getString(R.string.msg_failure_loading))
    }

    /**
     * Always clears an active refresh spinner. The shimmer is swapped for the refresh layout only
     * while it is still visible, so later calls leave the layout alone.
     */
    private fun stopShimmerLoading() {
        if (requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout) != null)
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing)
                requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing =
                    false
        if (mShimmerContainer.visibility == View.VISIBLE) {
            mShimmerContainer.stopShimmer()
            mShimmerContainer.visibility = View.GONE
            requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).visibility =
                View.VISIBLE
        }
    }

}

/*
 * Hosts a user profile screen in one container, swapping between UserFragment and
 * OptionSettingFragment and keeping the toolbar title and menu items in step with the one shown.
 * The companion builders put extras: a user id and a block flag, or, for the upload path, a
 * Contest. onCreate reads these extras before anything else uses them. The toolbar title text acts
 * as the screen state: onPrepareOptionsMenu and onBackPressed compare it with the profile and
 * option strings to set menu visibility and decide how back behaves. On the upload path it also
 * sets up analytics and claims a first-upload achievement, whose success shows a popup.
 */
package com.galsalor.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.R
import com.galsalor.analytics.BundleAnalytics
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.block.BlockClickListener
import com.galsalor.block.BlockDialog
import com.galsalor.login.UserLoginManager
import com.galsalor.model.AchieveResponse
import com.galsalor.model.Contest
import com.galsalor.report.ReportUserBottomMenu
import com.galsalor.reward.AchievementListener
import com.galsalor.reward.AchievementPopup
import com.galsalor.reward.AchievementPresenter
import com.galsalor.user.video.UserVideoAdapter

class UserActivity : AppCompatActivity(), AchievementListener, BlockClickListener{

    companion object {
        const val BUNDLE_USER_ID: String = "user:id"
        const val BUNDLE_FROM_UPLOAD = "fromupload"
        const val BUNDLE_CONTEST = "mContest"
        const val BUNDLE_IS_BLOCK = "user:isBlock"

        /**
         * Normal entry intent. It puts no Contest, so onCreate leaves fromUpload false and never
         * assigns mContest.
         */
        fun newIntent(context: Context?, userId: String, isBlocked: Boolean = false): Intent {
            val intent = Intent(context, UserActivity::class.java)
            val bundle = Bundle()
            bundle.putString(BUNDLE_USER_ID, userId)
            bundle.putBoolean(BUNDLE_IS_BLOCK, isBlocked)
            intent.putExtras(bundle)
            return intent
        }

        /**
         * Upload-flow entry. The Contest extra is what makes onCreate read fromUpload at all.
         */
        fun newIntentForTracking(context: Context?, userId: String, fromUpload: Boolean, contest: Contest): Intent {
            val intent = Intent(context, UserActivity::class.java)
            val bundle = Bundle()
            bundle.putString(BUNDLE_USER_ID, userId)
            bundle.putBoolean(BUNDLE_FROM_UPLOAD, fromUpload)
            bundle.putParcelable(BUNDLE_CONTEST, contest)
            intent.putExtras(bundle)

            return intent
        }
    }

    /**
     * Assigned only in onCreateOptionsMenu, so every later handler that toggles these items relies
     * on the menu already being created.
     */
    private lateinit var settingItem: MenuItem
    private lateinit var moreItem: MenuItem
    lateinit var id: String
    /**
     * A snapshot taken in onCreate. onPrepareOptionsMenu reads a fresh login state but still ANDs
     * this snapshot into the other-user "more" visibility.
     */
    private var isLogin = true
    private var fromUpload = false
    private lateinit var fragment: UserFragment
    /**
     * Set only when the intent carries a Contest, and read only on fromUpload paths, which require
     * that Contest.
     */
    lateinit var mContest: Contest
    private lateinit var mFirebaseAnalyticsManager: FirebaseAnalyticsManager

    /**
     * Taken from the intent extra. While true, it keeps the "more" (report) item hidden on another
     * user's profile.
     */
    var isBlocked = false

    private val SCREEN_NAME: String = "profile"
    private val EVENT_PROFILE_BACK = "profile_back"
    private val EVENT_PROFILE_SETTING = "profile_setting"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user)
        val textTitle = findViewById<TextView>(R.id.textToolbar)
        textTitle.text = getString(R.string.title_profile)

        id = intent.extras.getString(BUNDLE_USER_ID)
        // fromUpload is read only when a Contest is present. So fromUpload being true implies that
        // mContest was assigned.
        if (intent.extras.getParcelable<Contest>(BUNDLE_CONTEST) != null) {
            fromUpload = intent.extras.getBoolean(BUNDLE_FROM_UPLOAD)
            mContest = intent.extras.getParcelable(BUNDLE_CONTEST)
        }
        isBlocked = intent.extras.getBoolean(BUNDLE_IS_BLOCK)
        fragment = supportFragmentManager.findFragmentById(R.id.container) as? UserFragment ?: UserFragment.newInstance(id, isBlocked)
        isLogin = UserLoginManager(this).isLogin

        // Adds the fragment only on first creation. After recreation the fragment manager restores
        // the fragment it already held, and that one is kept in the field above.
        if (savedInstanceState == null) {
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit()
        }

        setToolbar()

        // Analytics and the achievement claim run only on the upload path.
        // mFirebaseAnalyticsManager is therefore initialized only when fromUpload is true, which
        // is the same condition every use of it checks.
        if (fromUpload) {

            mFirebaseAnalyticsManager = FirebaseAnalyticsManager(this, this)
            mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_NAME)


            val achievementPresenter = AchievementPresenter(this)
            // The result comes back through onGetAchievementSuccess or onGetAchievementFailure,
            // because this activity is passed as the presenter's listener.
            achievementPresenter.claimAchievement(UserLoginManager(this).accessToken, "FIRST_UPLOAD")
        }

    }

    /**
     * The popup appears only when the response body reports success.
     */
    override fun onGetAchievementSuccess(body: AchieveResponse) {
        if (body.success) {
            val achievePopup = AchievementPopup.newInstance(2)
            achievePopup.show(supportFragmentManager, "achievementPopup")
        }
    }

    override fun onGetAchievementFailure(error: FuelError) {

    }

    /**
     * Keeps both items as fields so the back, block and prepare handlers can change their
     * visibility later.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_user, menu)
        settingItem = menu!!.findItem(R.id.menu_setting)
        moreItem = menu.findItem(R.id.menu_more)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return  when(item?.itemId) {
            // Switches to the option screen. The title change here is the flag that onBackPressed
            // and onPrepareOptionsMenu check afterwards.
            R.id.menu_setting -> {
                if(fromUpload) {
                    val bundleAnalytics = BundleAnalytics(this)
                    val bundle = bundleAnalytics.setBundleUploadFlowWithContest(mContest)
                    mFirebaseAnalyticsManager.sendLogEvent(EVENT_PROFILE_SETTING, bundle)
                }
                val textTitle = findViewById<TextView>(R.id.textToolbar)
                textTitle.text = getString(R.string.title_user_option)
                settingItem.isVisible = false
                moreItem.isVisible = false
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.container, OptionSettingFragment.newInstance())
                        .addToBackStack(null)
                        .commitAllowingStateLoss()
                setToolbar()
                true
            }
            R.id.menu_more -> {
                // Passing this activity as the block listener means the bottom menu's block action
                // lands in onBlockClick.
                ReportUserBottomMenu(this, this).show()
                true
            }
            else -> {
                 false
            }
        }
    }

    /**
     * Worked cases, logged in. On your own profile (ownerUserId equals id, or id is empty) with
     * the profile title: setting is shown and more is hidden. On your own profile with the option
     * title: both are hidden. On another user's profile with the profile title, not blocked:
     * setting is hidden and more is shown. When logged out, both are always hidden.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val settingItem = menu?.findItem(R.id.menu_setting)

        if (settingItem != null) {
            val textTitle = findViewById<TextView>(R.id.textToolbar)
            settingItem.isVisible = textTitle.text == getString(R.string.title_profile)
        }

        val userLoginManager = UserLoginManager(this)
        val isLogin = userLoginManager.isLogin
        if(isLogin.not()) {
            this.settingItem.isVisible = false
            this.moreItem.isVisible = false
        } else {
            val ownerUserId = userLoginManager.ownerUserId
            if(ownerUserId == id || id.length ==0) {
                val textTitle = findViewById<TextView>(R.id.textToolbar)
                if(textTitle.text != getString(R.string.title_user_option)) {
                    this.settingItem.isVisible = true
                    this.moreItem.isVisible = false
                } else {
                    this.settingItem.isVisible = false
                    this.moreItem.isVisible = false
                }
            } else {
                this.settingItem.isVisible = false
                val textTitle = findViewById<TextView>(R.id.textToolbar)
                this.moreItem.isVisible = (textTitle.text == getString(R.string.title_profile)) && !isBlocked && this.isLogin
            }
        }

        return true
    }

    /**
     * Called again after each fragment swap. Clearing title leaves only textToolbar as the visible
     * title, and the navigation icon routes through onBackPressed so the option-screen handling
     * applies.
     */
    private fun setToolbar() {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_back)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        title = ""
    }

    override fun onBackPressed() {
        if(fromUpload) {
            val bundleAnalytics = BundleAnalytics(this)
            val bundle = bundleAnalytics.setBundleUploadFlowWithContest(mContest)
            mFirebaseAnalyticsManager.sendLogEvent(EVENT_PROFILE_BACK, bundle)
        }
        val textTitle = findViewById<TextView>(R.id.textToolbar)
        val title = textTitle.text
        // Leaving the option screen does not call super. It pops the option screen's back stack
        // entry, puts a fresh UserFragment built with isBlocked false into the container, restores
        // the profile title and takes back the action bar, so the activity stays open.
        if(title == getString(R.string.title_user_option)) {
            val textTitle = findViewById<TextView>(R.id.textToolbar)
            textTitle.text = getString(R.string.title_profile)
            settingItem.isVisible = true
            fragment = UserFragment.newInstance(id, false)
            supportFragmentManager.popBackStack()
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit()
            setToolbar()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Reached from the report menu. The user id is read from the intent again, and the dialog gets
     * its own listener instead of this activity.
     */
    override fun onBlockClick() {
        val context: Context = this
        val userId: String = intent.extras.getString(BUNDLE_USER_ID)
        val token: String = UserLoginManager(context).accessToken
        val listener: BlockClickListener = object : BlockClickListener {
            override fun onBlockClick() {
                // Acts on the profile fragment on screen: it clears its list, shows the
                // blocked-user layout and hides the report item.
                (fragment.view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter as UserVideoAdapter?)?.deleteAllItem()
                fragment.visibleBlockUserLayout()
                moreItem.isVisible = false
            }
        }
        val blockDialog = BlockDialog(context, 1, userId, token, "", listener)
        blockDialog.showDialog()
    }
}

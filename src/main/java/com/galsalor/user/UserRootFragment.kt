/*
 * Shows one user's profile screen: arguments give the user id and the swipe and block flags, and
 * every resume checks connectivity and asks a UserProfilePresenter for the profile with the stored
 * access token. The presenter answers through onLoadUserProfileSuccess, which puts the child
 * UserFragment into containerUser, or onLoadUserProfileFailure, which shows a login screen on a
 * 401 and a snackbar otherwise. The options menu shows a settings item or a more item based on
 * login state, connectivity and whether the id is the owner's. The more item opens a report menu,
 * and its block action leads to a BlockDialog that empties the child's video list.
 */
package com.galsalor.user

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.R
import com.galsalor.block.BlockClickListener
import com.galsalor.block.BlockDialog
import com.galsalor.login.UserLoginManager
import com.galsalor.model.UserProfile
import com.galsalor.report.ReportUserBottomMenu
import com.galsalor.user.video.UserVideoAdapter
import com.galsalor.utils.ConnectionUtils
import com.galsalor.utils.SnackbarUtils

import kotlinx.android.synthetic.main.fragment_user_root.*

class UserRootFragment : Fragment(), BlockClickListener, UserProfileListener {

    private var isBlock = false
    private var isFromSwipe = false
    // Set to true once the settings screen is opened, which keeps the settings item hidden in
    // onPrepareOptionsMenu; onViewCreated resets it to false.
    private var isSetting = false

    private lateinit var mUserId: String
    private lateinit var mManager: UserLoginManager
    // Built once per view in onViewCreated; each successful load replaces this same instance into
    // containerUser again.
    private lateinit var fragment: UserFragment
    private var mSettingItem: MenuItem? = null
    private lateinit var mMoreItem: MenuItem

    companion object {
        private const val ARG_USER_ID = "user_id"
        private const val ARG_FROM_SWIPE = "from_swipe"
        private const val ARG_USER_ISBLOCK = "user_isBlock"

        /**
         * isBlock defaults to false and is passed on unchanged to the child UserFragment.
         */
        fun newInstance(userId: String, isFromSwipe: Boolean, isBlock: Boolean = false): UserRootFragment {
            val args = Bundle()
            args.putString(ARG_USER_ID, userId)
            args.putBoolean(ARG_FROM_SWIPE, isFromSwipe)
            args.putBoolean(ARG_USER_ISBLOCK, isBlock)

            val fragment = UserRootFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_root, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = arguments
        isBlock = bundle!!.getBoolean(ARG_USER_ISBLOCK)
        isFromSwipe = bundle.getBoolean(ARG_FROM_SWIPE)
        // A missing id argument throws here, because the value is forced non-null.
        mUserId = bundle.getString(ARG_USER_ID)!!
        // Created here, before onResume calls refresh, so the success callback always finds it
        // set.
        fragment = UserFragment.newInstance(mUserId, isBlock)
        setHasOptionsMenu(true)
        setToolbar()
        isSetting = false
        // Must be set before onResume, because refresh reads the access token from it.
        mManager = UserLoginManager(context)
        textTryAgain.setOnClickListener { refresh() }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume keeps the profile and the offline layout current after the
        // user returns from other screens.
        refresh()
    }

    private fun refresh() {
        if (ConnectionUtils().isConnected(context)) {
            layoutOffline.visibility = View.GONE
            containerUser.visibility = View.VISIBLE
            val presenter = UserProfilePresenter(this)
            presenter.getUserProfile(mManager.getAccessToken())
        } else {
            // The offline layout takes the container's place, and tapping textTryAgain runs this
            // check again.
            layoutOffline.visibility = View.VISIBLE
            containerUser.visibility = View.GONE
        }
    }

    override fun onLoadUserProfileSuccess(profile: UserProfile) {
        // The load can finish after the fragment is detached, and without this guard activity!!
        // would throw; commitAllowingStateLoss lets the replace go ahead even after state has been
        // saved.
        if (isAdded) {
            activity!!.supportFragmentManager.beginTransaction()
                    .replace(R.id.containerUser, fragment)
                    .commitAllowingStateLoss()
        }
    }

    override fun onLoadUserProfileFailure(error: FuelError) {
        if (isAdded) {
            // A 401 clears the stored login flag and swaps the profile container for the login
            // fragment.
            if (error.response.statusCode == 401) {
                mManager.isLogin = false

                activity!!.supportFragmentManager.beginTransaction()
                        .replace(R.id.containerUser, UserLoginFragment.newInstance())
                        .commitAllowingStateLoss()
            } else {
                val snackbars = SnackbarUtils()
                snackbars.toastHomeSnackbar(context!!, rootview, getString(R.string.msg_failure_loading))
            }
        }
    }

    private fun setToolbar() {
        // This works only because it is called from onViewCreated, when view is already set.
        val toolbar = view?.findViewById(R.id.toolbar) as Toolbar
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        // Only a screen opened by swiping gets a back arrow that forwards to the activity's back
        // handling.
        if (isFromSwipe) {
            toolbar.navigationIcon = ContextCompat.getDrawable(toolbar.context!!, R.drawable.ic_back)
            toolbar.setNavigationOnClickListener {
                activity?.onBackPressed()
            }
        }
        // The activity title is cleared, so the toolbar shows no default title.
        activity?.title = ""
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_user, menu)
        mSettingItem = menu!!.findItem(R.id.menu_setting)
        mMoreItem = menu.findItem(R.id.menu_more)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.menu_setting -> {
                val optionSettingFragment = OptionSettingFragment.newInstance()
                var fragmentManager = activity!!.supportFragmentManager
                fragmentManager.beginTransaction()
                        .replace(R.id.containerOption, optionSettingFragment)
                        .addToBackStack(null)
                        .commitAllowingStateLoss()
                isSetting = true
                return true
            }

            R.id.menu_more -> {
                val menu = ReportUserBottomMenu(activity as Activity, this)
                menu.show()
                return true
            }
        }
        return false
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        var item = menu?.findItem(R.id.menu_setting)
        if (item != null) {
            item.isVisible = textToolbar.text.equals(getString(R.string.title_profile))
        }
        // When logged in and online, the owner's own profile (or an empty id) shows settings
        // unless settings are already open, and any other user shows only the more item. In every
        // other case both items are hidden.
        if (mManager.isLogin && ConnectionUtils().isConnected(context)) {
            val userId = UserLoginManager(context!!).getOwnerUserId()
            if (userId == mUserId || mUserId.isEmpty()) {
                mSettingItem?.isVisible = !isSetting
                mMoreItem.isVisible = false
            } else {
                mSettingItem?.isVisible = false
                mMoreItem.isVisible = true
            }
        } else {
            mSettingItem?.isVisible = false
            mMoreItem.isVisible = false
        }

    }

    override fun onBlockClick() {
        // The inner listener handed to the dialog does the visible blocking work: it empties the
        // child's video list, shows its blocked layout and hides the more item.
        val blockDialog = BlockDialog(context!!, 1, mUserId, UserLoginManager(context).accessToken, "",
                object : BlockClickListener {
                    override fun onBlockClick() {
                        (fragment.view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter as UserVideoAdapter?)?.deleteAllItem()
                        fragment.visibleBlockUserLayout()
                        mMoreItem.isVisible = false
                    }
                })
        blockDialog.showDialog()
    }
}

/*
 * Drives the login screen: the Facebook button starts the SDK login, and the Facebook token is
 * sent to the backend together with the Firebase instance-id token and a device UUID. On success
 * the returned access and refresh tokens are stored in UserLoginManager, the profile is fetched
 * through UserProfilePresenter, and the host is told through LoginListener. A loading dialog stays
 * up from the Facebook callback until the profile loads or a failure snackbar is shown. Two text
 * links open the feedback form and the privacy terms in custom tabs.
 */
package com.galsalor.user

import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.facebook.login.LoginManager
import com.github.kittinunf.fuel.core.FuelError
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.galsalor.CustomTabsService
import com.galsalor.R
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.animation.LoadingDialog
import com.galsalor.login.AuthFacebookFragment
import com.galsalor.login.FacebookLoginListener
import com.galsalor.login.FacebookLoginPresenter
import com.galsalor.login.UserLoginManager
import com.galsalor.model.Token
import com.galsalor.model.UserProfile
import com.galsalor.utils.SnackbarUtils
import com.galsalor.utils.Utility

/**
 * Acts as listener for both the backend Facebook login and the profile request, so each network
 * result comes back to this fragment.
 */
class UserLoginFragment : AuthFacebookFragment(),
    FacebookLoginListener, UserProfileListener {

    /**
     * Set only when the attaching context implements LoginListener.
     */
    private lateinit var mLoginListener: LoginListener
    /**
     * Shown when the Facebook callback succeeds, and dismissed when the profile loads or when
     * either failure path runs.
     */
    private lateinit var mLoadingDialog: Dialog
    private lateinit var mFirebaseAnalyticsManager: FirebaseAnalyticsManager
    private lateinit var mManager: UserLoginManager

    /**
     * Kept so that a 401 from the backend login can be retried with the same Facebook token.
     */
    private lateinit var mFacebookAccessToken: String
    /**
     * Counts the 401 retries already made, and is compared against 3 in onFacebookLoginFailure.
     */
    private var mCntRelogin = 0

    private val uriFeedback = Uri.parse("https://form.jotform.me/FORM_ID")
    private val uriPrivacy = Uri.parse("https://www.app.example/terms-conditions")

    companion object {
        fun newInstance() = UserLoginFragment()
    }

    /**
     * Implemented by the host so that it can react once login and profile loading have both
     * finished.
     */
    interface LoginListener {
        fun loggedIn()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is LoginListener) {
            mLoginListener = context
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_user_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These calls use context!! and activity!!, which throw if the fragment is not attached.
        mLoadingDialog = LoadingDialog.newInstance(context!!)
        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(context!!, activity!!)
        mManager = UserLoginManager(context)

        // start Facebook login
        this.view!!.findViewById<Button>(R.id.buttonFbLogin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Asks the Facebook SDK for email and public profile read permissions, with this
                // fragment passed as the caller.
                LoginManager.getInstance().logInWithReadPermissions(this@UserLoginFragment,
                    listOf("email", "public_profile"))
            }
        })

        // open feedback form in custom tabs
        this.view!!.findViewById<TextView>(R.id.textFeedback).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // Each click makes a new service, connects it to custom tabs and then opens the
                // feedback URI.
                val service = CustomTabsService(context!!, uriFeedback)
                service.connectCustomTabsService()
                service.openCustomTabs()
            }
        })

        // open privacy policy
        this.view!!.findViewById<TextView>(R.id.textPrivacy).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // Works the same way as the feedback link, but with the privacy URI.
                val service = CustomTabsService(context!!, uriPrivacy)
                service.connectCustomTabsService()
                service.openCustomTabs()
            }
        })
    }

    /**
     * Only a success listener is attached to the instance-id task; nothing here handles its
     * failure.
     */
    override fun onFacebookCallbackSuccess(facebookAccessToken: String?) {
        mLoadingDialog.show()

        // get firebase token
        FirebaseInstanceId.getInstance().instanceId
            .addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {
                override fun onSuccess(result: InstanceIdResult?) {
                    // loginWithFirebaseToken requests the instance id again on its own, and the
                    // Facebook token is then saved for later retries.
                    loginWithFirebaseToken(facebookAccessToken)
                    mFacebookAccessToken = facebookAccessToken!!
                }
            })
    }

    /**
     * Builds a new FacebookLoginPresenter with this fragment as its listener, and sends it the
     * Facebook token, the Firebase instance-id token and Utility.getUUID for the device.
     */
    private fun loginWithFirebaseToken(facebookAccessToken: String?) {
        FirebaseInstanceId.getInstance().instanceId
            .addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {
                override fun onSuccess(result: InstanceIdResult) {
                    FacebookLoginPresenter(this@UserLoginFragment).getAuthFacebook(facebookAccessToken!!,
                        result.token, Utility.getUUID(context!!))
                }
            })
    }

    /**
     * Stores the tokens before the profile request, because that request is built from
     * token.access.
     */
    override fun onFacebookLoginSuccess(token: Token) {
        // mark the user as logged in
        mManager.setLogin(true)
        mManager.setUpdate(true)
        mManager.setAccessToken(token.access)
        mManager.setRefreshToken(token.refresh)

        // load the user profile
        UserProfilePresenter(this).getUserProfile(token.access)
    }

    override fun onFacebookLoginFailure(error: FuelError) {
        // on 401, retry the login with the stored Facebook token
        // after 3 retries, or on any other error, give up and display a snackbar
        if (error.response.statusCode == 401 && mCntRelogin < 3) {
            loginWithFirebaseToken(mFacebookAccessToken)
            mCntRelogin++
        }
        else {
            // login failed, display snackbar
            if (mLoadingDialog.isShowing) mLoadingDialog.dismiss()
            SnackbarUtils().toastHomeSnackbar(context!!, view!!.findViewById<FrameLayout>(R.id.rootview),
                getString(R.string.msg_failure_login))
        }
    }

    override fun onFacebookCallbackError() {

    }

    /**
     * This is the last step of a successful login: the profile is stored through UserInfoManager
     * with mManager, mManager.ownerUserId is sent to analytics, the host is notified and the
     * dialog closes.
     */
    override fun onLoadUserProfileSuccess(profile: UserProfile) {
        // store the user profile
        UserInfoManager().updateUserProfile(mManager, profile)

        // send user id to firebase analytics
        mFirebaseAnalyticsManager.sendUserId(mManager.ownerUserId)
        // The host must implement LoginListener; otherwise this lateinit field is never set and
        // reading it throws.
        mLoginListener.loggedIn()

        if (mLoadingDialog.isShowing) mLoadingDialog.dismiss()
    }

    /**
     * A failed profile load shows its own message, and no retry is made.
     */
    override fun onLoadUserProfileFailure(error: FuelError) {
        if (mLoadingDialog.isShowing) mLoadingDialog.dismiss()
        SnackbarUtils().toastHomeSnackbar(context!!, view!!.findViewById<FrameLayout>(R.id.rootview),
            getString(R.string.msg_failure_loading))
    }
}

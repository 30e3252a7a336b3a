/*
 * Shows a full-screen login dialog whose message depends on the action that opened it, and runs a
 * Facebook sign-in chain. A tap on the Facebook button starts the Facebook SDK login. When
 * onFacebookCallbackSuccess receives the Facebook token, the code fetches the Firebase instance-id
 * token and sends both, with a device UUID, to FacebookLoginPresenter. On success the returned
 * tokens are stored in UserLoginManager, the profile is requested and the dialog closes; a 401
 * failure triggers retries. For the two upload cases, button taps also log analytics events built
 * from static contest or hashtag state held by other fragments.
 */
package com.galsalor.login

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.facebook.login.LoginManager
import com.github.kittinunf.fuel.core.FuelError
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.galsalor.CustomTabsService
import com.galsalor.R
import com.galsalor.analytics.BundleAnalytics
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.animation.LoadingDialog
import com.galsalor.contest.ContestDetailFragment
import com.galsalor.hashtag.HashtagDetailFragment
import com.galsalor.model.Token
import com.galsalor.model.UserProfile
import com.galsalor.user.UserInfoManager
import com.galsalor.user.UserProfileListener
import com.galsalor.user.UserProfilePresenter
import com.galsalor.utils.SnackbarUtils
import com.galsalor.utils.Utility
import java.util.Arrays

class LoginPopup: AuthFacebookFragment(), FacebookLoginListener, UserProfileListener {

    companion object {
        const val ARG_KEY_POPUP = "login_popup:case"
        const val ARG_KEY_USERNAME = "login_popup:username"
        const val POPUP_COMMENT = 1
        const val POPUP_FOLLOW = 2
        const val POPUP_SHAKES = 3
        const val POPUP_UPLOAD_CONTEST = 4
        const val POPUP_UPLOAD_COVER = 5

        /**
         * onViewCreated reads both arguments back. popupCase should be one of the POPUP_
         * constants: any other value leaves the layout's own message text and logs no analytics.
         */
        fun newInstance(popupCase: Int, username: String): LoginPopup {
            val popup = LoginPopup()

            val args = Bundle()
            args.putInt(ARG_KEY_POPUP, popupCase)
            args.putString(ARG_KEY_USERNAME, username)
            popup.arguments = args

            return popup
        }
    }

    private lateinit var mPrefManager: UserLoginManager

    /**
     * Set in onFacebookCallbackSuccess and reused by the 401 retry in onFacebookLoginFailure. As a
     * lateinit field, reading it before it is assigned throws.
     */
    private lateinit var mFacebookAccessToken: String
    private lateinit var mLoadingDialog: Dialog
    private lateinit var mUserName: String
    /**
     * Counts retries after a 401. Failures at counts 0, 1 and 2 retry, and the fourth 401 reaches
     * the error branch, so there are at most four login requests.
     */
    private var mCntRelogin = 0
    private var mPopupCase = 0

    private lateinit var mFirebaseAnalyticsManager: FirebaseAnalyticsManager

    private val EVENT_FB_LOGIN = "popup_fblogin"
    private val EVENT_CLOSE_BTN = "popup_close"
    private val SCREEN_CONTEST = "contest_login"
    private val SCREEN_HASHTAG = "hashtag_login"

    private val uriFeedback = Uri.parse("https://form.jotform.me/00000000000000")
    private val uriPrivacy = Uri.parse("https://www.app.example/terms-conditions")

    override fun onStart() {
        super.onStart()
        // Reapplies the full-screen size each time the fragment starts, in addition to the same
        // call in onViewCreated.
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_popup_login, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mLoadingDialog = LoadingDialog.newInstance(context!!)
        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(context!!, activity!!)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.window!!.setBackgroundDrawableResource(R.color.bg_popup_transparent)
        setStyle(STYLE_NO_INPUT, android.R.style.Theme)

        mPrefManager = UserLoginManager(context)

        // Only the comment, follow and shakes messages insert the username.
        mUserName = arguments!!.getString(ARG_KEY_USERNAME)
        mPopupCase = arguments!!.getInt(ARG_KEY_POPUP)
        // Both upload cases show the same message but record different analytics screen names.
        when (mPopupCase) {
            POPUP_COMMENT -> {
                requireView().findViewById<TextView>(R.id.textPopupRandom).text = getString(R.string.msg_login_comment, mUserName)
            }
            POPUP_FOLLOW -> {
                requireView().findViewById<TextView>(R.id.textPopupRandom).text = getString(R.string.msg_login_follow, mUserName)
            }
            POPUP_SHAKES -> {
                requireView().findViewById<TextView>(R.id.textPopupRandom).text = getString(R.string.msg_login_shakes, mUserName)
            }
            POPUP_UPLOAD_CONTEST -> {
                requireView().findViewById<TextView>(R.id.textPopupRandom).text = getText(R.string.msg_login_upload)
                mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_CONTEST)
            }
            POPUP_UPLOAD_COVER -> {
                requireView().findViewById<TextView>(R.id.textPopupRandom).text = getText(R.string.msg_login_upload)
                mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_HASHTAG)
            }
        }

        // Facebook login button
        requireView().findViewById<Button>(R.id.buttonFbLogin).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                when (mPopupCase) {
                    // In the upload cases the analytics event is logged before login starts. The
                    // other cases log nothing here.
                    POPUP_UPLOAD_CONTEST -> bundleUploadFlow(EVENT_FB_LOGIN)
                    POPUP_UPLOAD_COVER -> bundleUploadCover(EVENT_FB_LOGIN)
                }
                // Passing this fragment ties the login result to it. Only the email and
                // public_profile read permissions are requested.
                LoginManager.getInstance().logInWithReadPermissions(this@LoginPopup, Arrays.asList("email", "public_profile"))
            }
        })

        // Close button
        requireView().findViewById<ImageView>(R.id.buttonClose).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                when (mPopupCase) {
                    POPUP_UPLOAD_CONTEST -> bundleUploadFlow(EVENT_CLOSE_BTN)
                    POPUP_UPLOAD_COVER -> bundleUploadCover(EVENT_CLOSE_BTN)
                }
                dismiss()
            }
        })

        // Feedback
        requireView().findViewById<TextView>(R.id.textFeedback).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // Each tap creates a new CustomTabsService, and the connect call comes before the
                // open call.
                val customTabsService = CustomTabsService(context!!, uriFeedback)
                customTabsService.connectCustomTabsService()
                customTabsService.openCustomTabs()
            }
        })

        // Privacy
        requireView().findViewById<TextView>(R.id.textPrivacy).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                val customTabsService = CustomTabsService(context!!, uriPrivacy)
                customTabsService.connectCustomTabsService()
                customTabsService.openCustomTabs()
            }
        })
    }

    private fun bundleUploadFlow(event: String) {
        // Reads the static mContest of ContestDetailFragment, so the bundle describes whatever
        // contest that fragment last stored.
        val bundle = BundleAnalytics(context!!).setBundleUploadFlowWithContest(ContestDetailFragment.mContest)
        mFirebaseAnalyticsManager.sendLogEvent(event, bundle)
    }

    private fun bundleUploadCover(event: String) {
        // Reads the static mHashtag of HashtagDetailFragment, in the same way as the contest
        // bundle above.
        val bundle = BundleAnalytics(context!!).setBundleUploadCoverFlow(HashtagDetailFragment.mHashtag)
        mFirebaseAnalyticsManager.sendLogEvent(event, bundle)
    }

    override fun onFacebookCallbackSuccess(facebookAccessToken: String?) {
        // The loading dialog stays visible until login succeeds, or until the failure path stops
        // retrying.
        mLoadingDialog.show()
        loginWithFirebaseToken(facebookAccessToken)
        // Keeps the token so that a retry can resend it. The !! throws if the callback delivered
        // null.
        mFacebookAccessToken = facebookAccessToken!!
    }

    private fun loginWithFirebaseToken(facebookAccessToken: String?) {
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(object: OnSuccessListener<InstanceIdResult> {
            override fun onSuccess(result: InstanceIdResult?) {
                // Each attempt builds a new presenter and sends the Facebook token, the Firebase
                // instance-id token and the device UUID. The outcome comes back through
                // onFacebookLoginSuccess or onFacebookLoginFailure.
                FacebookLoginPresenter(this@LoginPopup).getAuthFacebook(facebookAccessToken!!, result!!.token, Utility.getUUID(context!!))
            }
        })
    }

    override fun onFacebookCallbackError() {
        Log.d("onFacebookCallbackError", "")
    }

    override fun onFacebookLoginSuccess(token: Token) {
        // The login flags and both tokens are stored before the profile request, which uses the
        // new access token.
        mPrefManager.isLogin = true
        mPrefManager.isUpdate = true
        mPrefManager.accessToken = token.access
        mPrefManager.refreshToken = token.refresh

        UserProfilePresenter(this).getUserProfile(token.access)

        if (mLoadingDialog.isShowing) {
            mLoadingDialog.dismiss()
        }

        // The dialog closes without waiting for the profile result, so onLoadUserProfileSuccess
        // may run after dismissal.
        dismiss()
    }

    override fun onFacebookLoginFailure(error: FuelError) {
        // Only an HTTP 401 retries, with a fresh Firebase instance-id token and the saved Facebook
        // token. Any other status, or a 401 once the count reaches 3, goes to the error branch.
        if (error.response.statusCode == 401 && mCntRelogin < 3) {
            loginWithFirebaseToken(mFacebookAccessToken)
            mCntRelogin++
        } else {
            if (mLoadingDialog.isShowing) {
                // The failure snackbar appears only when the loading dialog was still showing. A
                // repeated failure after dismissal shows nothing.
                mLoadingDialog.dismiss()
                SnackbarUtils().toastSnackbar(context!!, requireView().findViewById<RelativeLayout>(R.id.rootviewDialog), getString(R.string.msg_failure_login))
            }
        }
    }

    override fun onLoadUserProfileSuccess(profile: UserProfile) {
        // The profile is written into mPrefManager first, and ownerUserId is then read back from
        // it, so this order matters for the user id sent to analytics.
        UserInfoManager().updateUserProfile(mPrefManager, profile)
        mFirebaseAnalyticsManager.sendUserId(mPrefManager.ownerUserId)
    }

    /**
     * A profile load failure is ignored, and the login state stored in onFacebookLoginSuccess
     * remains in place.
     */
    override fun onLoadUserProfileFailure(error: FuelError) {

    }


}

/*
 * Runs the first-launch login screen, where one button starts a Facebook login and the other opens
 * the swipe tutorial. A successful Facebook callback first waits for the Firebase instance id
 * token, then hands the Facebook token, that token and a device UUID to FacebookLoginPresenter.
 * When that login succeeds, the login flags and tokens are stored through mPrefManager, the user
 * profile is requested, and the screen is swapped for the vertical swipe tutorial. mPrefManager is
 * only set in onViewCreated, so every callback that uses it depends on the view having been
 * created first.
 */
package com.galsalor.tutorial

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.facebook.login.LoginManager
import com.github.kittinunf.fuel.core.FuelError
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.galsalor.R
import com.galsalor.login.AuthFacebookFragment
import com.galsalor.login.FacebookLoginListener
import com.galsalor.login.FacebookLoginPresenter
import com.galsalor.login.UserLoginManager
import com.galsalor.model.Token
import com.galsalor.model.UserProfile
import com.galsalor.user.UserInfoManager
import com.galsalor.user.UserProfileListener
import com.galsalor.user.UserProfilePresenter
import com.galsalor.utils.Utility

import java.util.Arrays

class LogInFirstTimeFragment: AuthFacebookFragment(), FacebookLoginListener,
        UserProfileListener {
    /**
     * Used by onFacebookLoginSuccess and onLoadUserProfileSuccess; reading it before onViewCreated
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mPrefManager: UserLoginManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_first_time_login,
            container, false)
    }

    override fun onViewCreated(view: View,
                               savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mPrefManager = UserLoginManager(context)
        view.findViewById<Button>(R.id.buttonFirstTimeLogin)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Passing this fragment ties the Facebook login activity result to the
                    // fragment; only the email and public_profile read permissions are requested.
                    LoginManager.getInstance().logInWithReadPermissions(
                        this@LogInFirstTimeFragment,
                        Arrays.asList("email", "public_profile")
                    )
                }
            })
        view.findViewById<Button>(R.id.buttonTakeATour)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    addTutorialFragment()
                }
            })
    }

    /**
     * popBackStack drops the current top back-stack entry first, so the tutorial replaces that
     * entry instead of piling onto it; the tutorial's own entry is what each later step pops.
     */
    private fun addTutorialFragment() {
        fragmentManager!!.apply {
            popBackStack()
            beginTransaction()
                .replace(R.id.containerBody, SwipeVerticalTutorialFragment())
                .addToBackStack(null)
                .commit()
        }
    }

    override fun onFacebookCallbackSuccess(facebookAccessToken: String?) {
        // The instance id arrives asynchronously and only a success listener is attached, so if it
        // fails no backend login is attempted.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {
            override fun onSuccess(result: InstanceIdResult) {
                // Both `!!` throw if the Facebook token is null or the fragment has lost its
                // context by the time this listener fires.
                FacebookLoginPresenter(this@LogInFirstTimeFragment)
                    .getAuthFacebook(facebookAccessToken!!, result.token, Utility.getUUID(context!!))
            }
        })
    }

    override fun onFacebookCallbackError() {
        Log.d("onFacebookCallbackError", "")
    }

    override fun onFacebookLoginSuccess(token: Token) {
        // Tokens are saved before the profile request and the tutorial switch, so stored
        // credentials exist even if those later steps fail.
        mPrefManager.run {
            setLogin(true)
            setUpdate(true)
            setAccessToken(token.access)
            setRefreshToken(token.refresh)
        }
        UserProfilePresenter(this).getUserProfile(token.access)
        // The tutorial is shown without waiting for the profile, so onLoadUserProfileSuccess may
        // run after this fragment has been replaced.
        addTutorialFragment()
    }

    override fun onFacebookLoginFailure(error: FuelError) {
        Log.d("onFacebookLoginFailure", error.exception.toString())
        Log.d("onFacebookLoginFailure", error.message)
    }

    override fun onLoadUserProfileSuccess(profile: UserProfile) {
        UserInfoManager().updateUserProfile(mPrefManager, profile)
    }

    /**
     * A failed profile load is ignored; the stored tokens and login flag stay as set.
     */
    override fun onLoadUserProfileFailure(error: FuelError) {}
}

/*
 * Base of the screens that log in with Facebook: LoginPopup (shown as a dialog) and
 * UserLoginFragment and LogInFirstTimeFragment (added as fragments, where DialogFragment acts as
 * a plain fragment). It owns the CallbackManager, registers the login callback with LoginManager
 * and forwards onActivityResult to it, where the login result arrives. The subclasses start the
 * login with LoginManager.logInWithReadPermissions(this, ...) and override the two results.
 */
package com.galsalor.login

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

open class AuthFacebookFragment : DialogFragment() {

    private lateinit var mCallbackManager: CallbackManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCallbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(mCallbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                onFacebookCallbackSuccess(result.accessToken.token)
            }

            override fun onCancel() {
                onFacebookCallbackError()
            }

            override fun onError(error: FacebookException) {
                onFacebookCallbackError()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mCallbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The Facebook login succeeded; facebookAccessToken is the token to sign in to the backend with.
     */
    open fun onFacebookCallbackSuccess(facebookAccessToken: String?) {
    }

    /**
     * The Facebook login was cancelled or failed.
     */
    open fun onFacebookCallbackError() {
    }
}

package com.galsalor.login

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.galsalor.model.LoginResponse
import com.galsalor.route.AuthRouting

class FacebookLoginPresenter(private val mListener: FacebookLoginListener) {

    private val DEVICE = "android"

    /**
     * Trades the Facebook token for the app's tokens; firebaseToken is this device's messaging
     * token and udid the id of this install.
     */
    fun getAuthFacebook(facebookToken: String, firebaseToken: String, udid: String) {
        Fuel.request(AuthRouting.GetToken(facebookToken, DEVICE, firebaseToken, udid))
                .responseObject(LoginResponse.Deserializer()) { _, _, result ->
                    when (result) {
                        is Result.Success -> mListener.onFacebookLoginSuccess(result.value.token)
                        is Result.Failure -> mListener.onFacebookLoginFailure(result.error)
                    }
                }
    }
}

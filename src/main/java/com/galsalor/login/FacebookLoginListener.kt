/*
 * Outcome of FacebookLoginPresenter.getAuthFacebook: the app's token, or the Fuel error.
 */
package com.galsalor.login

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.Token

interface FacebookLoginListener {
    fun onFacebookLoginSuccess(token: Token)
    fun onFacebookLoginFailure(error: FuelError)
}

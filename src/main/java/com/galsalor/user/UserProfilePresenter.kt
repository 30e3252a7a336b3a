/*
 * Sends profile requests with Fuel and parses each response with UserProfile.Deserializer. A
 * Success result goes to the listener's success method and a Failure goes to its failure method,
 * using the listener passed to the constructor.
 */
package com.galsalor.user

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import com.galsalor.model.UserProfile
import com.galsalor.route.UserProfileRouting

class UserProfilePresenter(
        private var mListener: UserProfileListener
) {
    /**
     * The route is built from the token alone, so it returns the profile that belongs to that
     * token.
     */
    fun getUserProfile(token: String) {
        Fuel.request(UserProfileRouting.GetUserProfile(token))
                .responseObject(UserProfile.Deserializer()) { _, _, result: Result<UserProfile, FuelError> ->
                    when (result) {
                        is Result.Success -> mListener.onLoadUserProfileSuccess(result.value)
                        is Result.Failure -> mListener.onLoadUserProfileFailure(result.error)
                    }
                }
    }

    /**
     * Reports through the same two listener methods as getUserProfile, so the listener cannot tell
     * which call produced a result.
     */
    fun getOtherProfile(token: String, userId: String) {
        Fuel.request(UserProfileRouting.GetOtherProfile(token, userId))
                .responseObject(UserProfile.Deserializer()) { _, _, result: Result<UserProfile, FuelError> ->
                    when (result) {
                        is Result.Success -> mListener.onLoadUserProfileSuccess(result.value)
                        is Result.Failure -> mListener.onLoadUserProfileFailure(result.error)
                    }
                }
    }
}

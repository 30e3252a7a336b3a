/*
 * Sends follow and unfollow requests through Fuel, turns each response into a UserProfile, and
 * reports the outcome to the listener given at construction. Each method starts one asynchronous
 * request and returns at once. The when covers both Result branches, so each response produces
 * exactly one listener call: success with the parsed profile, or failure with the FuelError.
 */
package com.galsalor.user.follow

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import com.galsalor.model.UserProfile
import com.galsalor.route.UserProfileRouting

class FollowUserPresenter(private var mListener: FollowUserListener) {
    /**
     * If UserProfile.Deserializer fails, Fuel wraps that error in Result.Failure as well, so
     * onFollowFailure handles both request and parsing errors.
     */
    fun getFollowUser(token: String, userId: String) {
        Fuel.request(UserProfileRouting.FollowUser(token, userId))
                .responseObject(UserProfile.Deserializer()) { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            mListener.onFollowSuccess(result.value)
                        }
                        is Result.Failure -> {
                            mListener.onFollowFailure(result.error)
                        }
                    }
                }
    }

    /**
     * Works like getFollowUser with the same deserializer and branches, but uses the UnfollowUser
     * route and reports through the unfollow callbacks.
     */
    fun getUnfollowUser(token: String, userId: String) {
        Fuel.request(UserProfileRouting.UnfollowUser(token, userId))
                .responseObject(UserProfile.Deserializer()) { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            mListener.onUnfollowSuccess(result.value)
                        }
                        is Result.Failure -> {
                            mListener.onUnfollowFailure(result.error)
                        }
                    }
                }
    }
}

/*
 * Callback contract that receives the parsed profile or the request error after a follow or
 * unfollow call.
 */
package com.galsalor.user.follow

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.UserProfile

interface FollowUserListener {
    fun onFollowSuccess(profile: UserProfile)
    fun onFollowFailure(error: FuelError)

    fun onUnfollowSuccess(profile: UserProfile)
    fun onUnfollowFailure(error: FuelError)
}

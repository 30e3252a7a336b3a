/*
 * Callbacks for a profile request: the parsed profile, or the FuelError.
 */
package com.galsalor.user

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.UserProfile

interface UserProfileListener {
    fun onLoadUserProfileSuccess(profile: UserProfile)
    fun onLoadUserProfileFailure(error: FuelError)
}

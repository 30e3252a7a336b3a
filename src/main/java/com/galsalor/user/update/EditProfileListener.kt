/*
 * Results of the presenter's two network steps, avatar upload then profile update, each reporting
 * success or a FuelError.
 */
package com.galsalor.user.update

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.UserProfile

interface EditProfileListener {

    fun onUploadAvatarSuccess(avatarUrl: String)

    fun onUploadAvatarFailure(error: FuelError)

    fun onUpdateProfileSuccess(profile: UserProfile)

    fun onUpdateProfileFailure(error: FuelError)
}

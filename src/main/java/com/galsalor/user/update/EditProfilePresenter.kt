/*
 * Sends the user's new avatar image and profile edits to the backend through Fuel, and reports
 * each outcome to the EditProfileListener given at construction. uploadAvatar posts the file as
 * multipart data and returns only the URL from the response. updateProfile takes an avatarUrl
 * string, which that URL can supply, and builds its request from the
 * UserProfileRouting.UpdateProfile route. Both calls are asynchronous, so results arrive later
 * through the listener and are never returned.
 */
package com.galsalor.user.update

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.DataPart
import com.github.kittinunf.result.Result
import com.galsalor.model.AvatarUrlResponse
import com.galsalor.model.UserProfile
import com.galsalor.route.UserProfileRouting
import java.io.File

class EditProfilePresenter(listener: EditProfileListener) {

    private val PARAM_AUTH = "Authorization"
    private val PARAM_APIKEY = "X-APIKEY"
    private val mListener: EditProfileListener = listener

    private val path = "https://backend.example/core/v1/users/upload-avatar"

    fun uploadAvatar(token: String, avatarFile: File) {

        // The bearer token goes in the Authorization header alongside the API key header.
        // dataParts ignores the request and URL arguments its lambda receives and returns one part
        // named avatar, which carries the file with a wildcard image content type.
        Fuel.upload(path)
                .header(PARAM_AUTH to "bearer $token",
                        PARAM_APIKEY to "YOUR_API_KEY")
                .dataParts { _, _ ->
                    listOf(DataPart(avatarFile, "avatar", "image/*"))
                }
                .responseObject(AvatarUrlResponse.Deserializer()) { _, _, result ->

                    when (result) {
                        is Result.Success -> {
                            // Only the url field of the deserialized AvatarUrlResponse is passed
                            // on, not the whole response object.
                            val avatarUrl = result.value.url
                            mListener.onUploadAvatarSuccess(avatarUrl)
                        }

                        is Result.Failure -> {
                            mListener.onUploadAvatarFailure(result.error)
                        }
                    }
                }
    }

    fun updateProfile(
            token: String,
            name: String,
            avatarUrl: String,
            description: String,
            urlLink: String) {

        // Method, headers and body for this request come from the routing object, so no headers
        // are set here as they are for the upload. On success the parsed UserProfile is handed to
        // the listener as is.
        Fuel.request(UserProfileRouting.UpdateProfile(
                token,
                name,
                avatarUrl,
                description,
                urlLink))
                .responseObject(UserProfile.Deserializer()) { _, _, result ->

                    when (result) {
                        is Result.Success -> {
                            mListener.onUpdateProfileSuccess(result.value)
                        }

                        is Result.Failure -> {
                            mListener.onUpdateProfileFailure(result.error)
                        }
                    }
                }
    }
}

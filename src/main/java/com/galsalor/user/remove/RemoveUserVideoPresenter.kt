package com.galsalor.user.remove

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.galsalor.model.Video
import com.galsalor.route.UserProfileRouting

class RemoveUserVideoPresenter(private val mListener: RemoveUserVideoListener) {

    /** Removes one of the owner's own videos; the answer is the removed video. */
    fun removeVideo(token: String, videoSlug: String) {
        Fuel.request(UserProfileRouting.RemoveUserVideo(token, videoSlug))
                .responseObject(Video.Deserializer()) { _, _, result ->
                    when (result) {
                        is Result.Success -> mListener.onRemoveSuccess(result.value)
                        is Result.Failure -> mListener.onRemoveFailure(result.error)
                    }
                }
    }
}

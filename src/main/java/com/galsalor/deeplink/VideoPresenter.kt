/*
 * Fetches a video by its slug with Fuel, deserializes it into a Video and hands the outcome to the
 * VideoListener given at construction.
 */
package com.galsalor.deeplink

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.galsalor.model.Video
import com.galsalor.route.CoverRouting

class VideoPresenter (private val mListener: VideoListener) {

    /**
     * The request runs asynchronously, and each call ends in exactly one listener method: the
     * Video on success or the FuelError on failure.
     */
    fun getVideoFromDeeplink (videoSlug: String) {
        Fuel.request(CoverRouting.getVideoFromDeeplink(videoSlug))
                .responseObject(Video.Deserializer()) { _, _, result ->
                    when (result) {
                        is Result.Success -> mListener.getVideoSuccess(result.value)
                        is Result.Failure -> mListener.getVideoFailure(result.error)
                    }
                }
    }

}

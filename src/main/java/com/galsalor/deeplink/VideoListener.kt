/*
 * Callback pair through which VideoPresenter reports a fetched video or the request's error.
 */
package com.galsalor.deeplink

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.Video

interface VideoListener {
    fun getVideoSuccess(video: Video)
    fun getVideoFailure(error: FuelError)
}

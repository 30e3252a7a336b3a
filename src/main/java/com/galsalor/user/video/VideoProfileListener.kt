/*
 * Receives the result of loading a user's videos: a FuelError or a UserVideo.
 */
package com.galsalor.user.video

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.UserVideo

interface VideoProfileListener {
    fun onLoadUserVideoFailure(error: FuelError)
    fun onLoadUserVideoSuccess(video: UserVideo)
}

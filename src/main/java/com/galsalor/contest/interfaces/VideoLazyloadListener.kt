/*
 * Callback for an incremental video load, delivering a ContestWithVideo result or the Fuel request
 * error.
 */
package com.galsalor.contest.interfaces

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.ContestWithVideo

interface VideoLazyloadListener {

    fun onVideoLazyloadSuccess(video: ContestWithVideo)
    fun onVideoLazyloadFailure(error: FuelError)
}

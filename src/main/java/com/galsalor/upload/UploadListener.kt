/*
 * Callback pair reporting an uploaded Video or the FuelError that stopped it.
 */
package com.galsalor.upload

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.Video

interface UploadListener {

    fun onUploadSuccess(video: Video)
    fun onUploadFailure(error: FuelError)
}

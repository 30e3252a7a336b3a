package com.galsalor.user.remove

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.Video

interface RemoveUserVideoListener {
    fun onRemoveSuccess(video: Video)
    fun onRemoveFailure(error: FuelError)
}

package com.galsalor.user.temp

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.Token

interface TempUserListener {
    fun onGetTempUserSuccess(token: Token)
    fun onGetTempUserFailure(error: FuelError)
}

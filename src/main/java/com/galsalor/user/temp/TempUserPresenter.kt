package com.galsalor.user.temp

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.galsalor.model.LoginResponse
import com.galsalor.route.TempUserRouting

class TempUserPresenter(private val mListener: TempUserListener) {

    fun getTempUser() {
        Fuel.request(TempUserRouting.getTempUserToken())
                .responseObject(LoginResponse.Deserializer()) { _, _, result ->
                    when (result) {
                        is Result.Success -> mListener.onGetTempUserSuccess(result.value.token)
                        is Result.Failure -> mListener.onGetTempUserFailure(result.error)
                    }
                }
    }
}

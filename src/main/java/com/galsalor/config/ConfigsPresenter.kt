/*
 * Requests the remote configuration once per getConfigs call and deserializes the response with
 * Configs.Deserializer. It forwards either the parsed Configs or the FuelError to the
 * ConfigsListener given at construction.
 */
package com.galsalor.config

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.galsalor.model.Configs
import com.galsalor.route.ConfigRouting

class ConfigsPresenter(private var mListener: ConfigsListener){

    fun getConfigs() {
        Fuel.request(ConfigRouting.GetConfig())
                .responseObject(Configs.Deserializer(), { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            mListener.onGetConfigsFailure(result.error)
                        }
                        is Result.Success -> {
                            mListener.onGetConfigsSuccess(result.value)
                        }
                    }
                })
    }
}

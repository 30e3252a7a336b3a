/*
 * Callback pair through which ConfigsPresenter reports a fetched Configs or a Fuel error.
 */
package com.galsalor.config

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.Configs

interface ConfigsListener {
    fun onGetConfigsSuccess(config: Configs)
    fun onGetConfigsFailure(error: FuelError)
}

/*
 * Callback contract through which DailyAccessPresenter reports the daily-access claim's decoded
 * response or its Fuel error.
 */
package com.galsalor.reward

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.AchieveResponse

interface DailyAccessListener {

    fun onCallDailyAccessSuccess(body: AchieveResponse)
    fun onCallDailyAccessFailure(error: FuelError)
}

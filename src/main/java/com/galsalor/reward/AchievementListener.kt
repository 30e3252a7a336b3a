/*
 * Callback contract through which AchievementPresenter reports a claim's decoded response or its
 * Fuel error.
 */
package com.galsalor.reward

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.AchieveResponse

interface AchievementListener {

    fun onGetAchievementSuccess(body: AchieveResponse)
    fun onGetAchievementFailure(error: FuelError)
}

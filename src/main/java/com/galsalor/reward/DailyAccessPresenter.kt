/*
 * Claims the fixed DAILY_ACCESS achievement at the same claim endpoint that AchievementPresenter
 * uses. getDailyAccess builds the same JSON body and headers and decodes the reply with
 * AchieveResponse.Deserializer. It then routes the decoded response or the FuelError to its
 * DailyAccessListener.
 */
package com.galsalor.reward

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.galsalor.model.AchieveResponse

import org.json.JSONObject

class DailyAccessPresenter(listener: DailyAccessListener) {
    val PARAM_AUTH = "Authorization"
    val PARAM_CONTENT_TYPE = "Content-Type"
    val PARAM_APIKEY = "X-APIKEY"
    val PARAM_ACHIEVEMENT_TYPE = "achievement_type"

    private val url = "https://api.rewards.example/core/v1/achievements/claim"

    private val mListener = listener

    fun getDailyAccess(token:String) {

        val json = JSONObject()
        // Because the type is fixed, the body is always {"achievement_type":"DAILY_ACCESS"}, and
        // the token is the only input.
        json.put(PARAM_ACHIEVEMENT_TYPE,"DAILY_ACCESS")
        // The request runs asynchronously, so getDailyAccess returns before the listener is
        // called.
        Fuel.post(url).body(json.toString()).header(
            mapOf(
                PARAM_AUTH to "bearer $token",
                PARAM_CONTENT_TYPE to "application/json",
                PARAM_APIKEY to "YOUR_API_KEY"
            )
        ).responseObject(AchieveResponse.Deserializer()) { _, _, result ->
            when (result) {
                is Result.Success -> {
                    mListener.onCallDailyAccessSuccess(result.value)
                }
                is Result.Failure -> {
                    mListener.onCallDailyAccessFailure(result.error)
                }
            }
        }
    }

}

/*
 * Sends an achievement claim to the rewards endpoint and reports the outcome to the listener given
 * at construction. claimAchievement wraps the type in a JSON body and adds bearer-token,
 * content-type and API-key headers. Fuel decodes the reply with AchieveResponse.Deserializer, then
 * success passes on the decoded value and failure passes on the FuelError.
 */
package com.galsalor.reward

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.galsalor.model.AchieveResponse

import org.json.JSONObject

class AchievementPresenter(listener: AchievementListener) {
    private val PARAM_AUTH = "Authorization"
    private val PARAM_CONTENT_TYPE = "Content-Type"
    private val PARAM_APIKEY = "X-APIKEY"
    private val PARAM_ACHIEVEMENT_TYPE = "achievement_type"

    val url = "https://api.rewards.example/core/v1/achievements/claim"

    private val mListener = listener

    /**
     * achievementType is sent unchecked; for example, "FIRST_LOGIN" produces the body
     * {"achievement_type":"FIRST_LOGIN"}.
     */
    fun claimAchievement(token:String, achievementType:String) {

        val json = JSONObject()
        json.put(PARAM_ACHIEVEMENT_TYPE, achievementType)

        // responseObject with a handler is asynchronous, so this method returns before either
        // listener method runs.
        Fuel.post(url).body(json.toString()).header(
            mapOf(
                PARAM_AUTH to "bearer $token",
                PARAM_CONTENT_TYPE to "application/json",
                PARAM_APIKEY to "YOUR_API_KEY"
            )
        ).responseObject(AchieveResponse.Deserializer()) { _, _, result ->
            when (result) {
                is Result.Success -> {
                    mListener.onGetAchievementSuccess(result.value)
                }
                is Result.Failure -> {
                    mListener.onGetAchievementFailure(result.error)
                }
            }
        }
    }
}

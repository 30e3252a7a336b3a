/*
 * Posts a shakes count for a video slug as JSON to the shakes endpoint and hands the outcome to
 * the ShakesListener given at construction. sendShakes builds the body and attaches bearer-token,
 * JSON content-type and API-key headers. Fuel then deserializes the reply with
 * ShakesResponse.Deserializer, and exactly one listener method runs per request.
 */
package com.galsalor.shakes

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.galsalor.model.ShakesResponse
import org.json.JSONObject

class ShakesPresenter {

    private val PARAM_AUTH                                  = "Authorization"
    private val PARAM_CONTENT_TYPE                          = "Content-Type"
    private val PARAM_APIKEY                                = "X-APIKEY"
    val PARAM_SHAKES_COUNT                                  = "shakes_count"
    val PARAM_VIDEO_SLUG                                    = "slug"

    private var mListener                                   : ShakesListener

    constructor(listener: ShakesListener) {
        this.mListener  = listener
    }


    /**
     * The token is sent after a "bearer " prefix; for shakesCount 3 and slug "abc" the body is
     * {"shakes_count":3,"slug":"abc"}.
     */
    fun sendShakes(token : String, shakesCount : Int, slug : String){
        val jsonObj                             = JSONObject()
        jsonObj.put(PARAM_SHAKES_COUNT, shakesCount)
        jsonObj.put(PARAM_VIDEO_SLUG, slug)

        val url         = "https://service.example/core/v1/shakes/send"
        Fuel.post(url)
                .body(jsonObj.toString())
                .header(mapOf(PARAM_AUTH to "bearer " + token,
                        PARAM_CONTENT_TYPE to "application/json",
                        PARAM_APIKEY to "YOUR_API_KEY"))
                .responseObject(ShakesResponse.Deserializer()) { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            mListener.onSendShakesSuccess(result.value)
                        }
                        is Result.Failure ->{
                            // Fuel reports request and deserialization failures here wrapped in a
                            // FuelError.
                            mListener.onSendShakesFailure(result.error)

                        }
                    }
                }
    }

}

/*
 * Sends one redeem request with a single reward entry to the redeem endpoint. The request carries
 * a JSON body and bearer auth headers. The outcome is reported through RedeemListener, which is
 * success when Fuel gives no error and onRedeemFailure with the FuelError otherwise.
 */
package com.galsalor.user.redeem

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError

class RedeemPresenter(val mListener:RedeemListener) {

    private val PARAM_AUTH = "Authorization"
    private val PARAM_CONTENT_TYPE = "Content-Type"
    private val PARAM_APIKEY = "X-APIKEY"

    interface RedeemListener {
        fun onRedeemSuccess()
        fun onRedeemFailure(error: FuelError)
    }

    fun submitRedeem(token: String, type: String, shakes: Int, values: Int) {

        // The type is placed inside quotes, while shakes and values are inserted as bare JSON
        // numbers inside the rewards array.
        val parameter = "{\n" +
                "  \"rewards\": [\n" +
                "  \t{\n" +
                "  \t\t\"type\": \"$type\",\n" +
                "  \t\t\"shakes\": $shakes,\n" +
                "  \t\t\"values\": $values\n" +
                "  \t}\n" +
                "  \t] \n" +
                "}"

        // The token is sent with a "bearer " prefix in Authorization, and the JSON content type is
        // declared.
        Fuel.post("https://service.api.example/core/v1/redeems")
                .body(parameter)
                .header(mapOf(
                        PARAM_AUTH to "bearer $token",
                        PARAM_CONTENT_TYPE to "application/json",
                        PARAM_APIKEY to "YOUR_API_KEY"
                ))
                .response { request, response, result ->

                    val (_, error) = result
                    // The result is destructured, and a null error component is treated as success
                    // whatever the response body holds.
                    if (error == null) {
                        mListener.onRedeemSuccess()
                    }
                    else {
                        mListener.onRedeemFailure(error)
                    }
                }
    }


}

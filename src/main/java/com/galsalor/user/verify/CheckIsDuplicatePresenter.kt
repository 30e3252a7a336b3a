/*
 * Asks the backend whether a cellphone number or an email is already in use, and reports either
 * the parsed IsDuplicateResponse or the FuelError to an IsDuplicateUserListener. Both checks post
 * to the same URL with the same headers. They differ only in the single JSON field they send and
 * in which pair of listener callbacks they call. The requests are asynchronous, so answers come
 * only through the listener.
 */
package com.galsalor.user.verify

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import com.galsalor.model.IsDuplicateResponse
import org.json.JSONObject

class CheckIsDuplicatePresenter(listener: IsDuplicateUserListener) {

    val PARAM_AUTH = "Authorization"
    val PARAM_CONTENT_TYPE = "Content-Type"
    val PARAM_APIKEY = "X-APIKEY"
    val PARAM_CELLPHONE = "cellphone"
    val PARAM_EMAIL = "email"

    val duplicateUrl: String = "https://backend.example/core/v1/users/is-duplicate"

    val mListener = listener

    fun isDuplicateCellphone(token: String, cellphone: String) {

        // The JSON body carries only the cellphone key. For example, cellphone 0812 becomes
        // {"cellphone":"0812"}, and no email key is sent.
        val body = JSONObject()
        body.put(PARAM_CELLPHONE, cellphone)

        // header takes a map here, so the bearer token, the JSON content type and the API key
        // headers are set in one call.
        Fuel.post(duplicateUrl)
                .body(body.toString())
                .header(mapOf(PARAM_AUTH to "bearer $token",
                        PARAM_CONTENT_TYPE to "application/json",
                        PARAM_APIKEY to "YOUR_API_KEY"))
                .responseObject(IsDuplicateResponse.Deserializer()) {

                    _, _, result ->

                    when (result) {

                        is Result.Success -> {
                            // The deserialized response goes to the listener unchanged, and the
                            // listener decides what it means.
                            mListener.checkIsDuplicateCellphoneSuccess(result.value)
                        }

                        is Result.Failure -> {
                            mListener.checkIsDuplicateCellphoneFailure(result.error)
                        }
                    }
                }
    }

    fun isDuplicateEmail(token: String, email: String) {

        val body = JSONObject()
        body.put(PARAM_EMAIL, email)

        Fuel.post(duplicateUrl)
                .body(body.toString())
                .header(mapOf(PARAM_AUTH to "bearer $token",
                        PARAM_CONTENT_TYPE to "application/json",
                        PARAM_APIKEY to "YOUR_API_KEY"))
                .responseObject(IsDuplicateResponse.Deserializer()) {

                    _, _, result ->

                    when (result) {

                        is Result.Success -> {
                            mListener.checkIsDuplicateEmailSuccess(result.value)
                        }

                        is Result.Failure -> {
                            mListener.checkIsDuplicateEmailFailure(result.error)
                        }
                    }
                }
    }

    /**
     * Each check has its own success and failure callbacks, so a caller that runs both at once can
     * tell which answer belongs to which check.
     */
    interface IsDuplicateUserListener {

        fun checkIsDuplicateCellphoneSuccess(duplicate: IsDuplicateResponse)
        fun checkIsDuplicateCellphoneFailure(error: FuelError)

        fun checkIsDuplicateEmailSuccess(duplicate: IsDuplicateResponse)
        fun checkIsDuplicateEmailFailure(error: FuelError)
    }
}

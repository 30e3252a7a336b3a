/*
 * Fetches and submits account verification data over HTTP with Fuel, and reports each outcome
 * through listener callbacks. The read path takes its request from UserProfileRouting. The submit
 * path builds its own JSON body and headers for a fixed URL. Both parse the reply with
 * VerifyData.Deserializer, sending Success to the listener's success method and Failure, with its
 * FuelError, to the failure method. The presenter keeps no state between calls, so the two
 * requests can run in any order.
 */
package com.galsalor.user.verify

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import com.galsalor.model.VerifyData
import com.galsalor.route.UserProfileRouting

import java.nio.charset.Charset

import org.json.JSONObject

class VerifyPresenter {
    /**
     * Header names used only by postVerifyAccount; the GET request gets its headers from the
     * routing object.
     */
    private val PARAM_AUTH = "Authorization"
    private val PARAM_CONTENT_TYPE = "Content-Type"
    private val PARAM_APIKEY = "X-APIKEY"
    private val verifyUrl = "https://service.app-backend.example/core/v1/users/verified"

    /**
     * The result comes back only through the listener once Fuel's callback runs; the method itself
     * returns nothing.
     */
    fun getVerifyAccount(listener: GetVerifyListener, token: String) {
        Fuel.request(UserProfileRouting.VerifyAccount(token)).responseObject(VerifyData.Deserializer()) { _, _, result ->
            when(result) {
                is Result.Success -> listener.getVerifyDataSuccess(result.value)
                is Result.Failure -> listener.getVerifyDataFailure(result.error)
            }
        }
    }

    fun postVerifyAccount(
        listener: PostVerifyListener,
        token: String, bankName: String,
        bankCode: String, bankAccount: String,
        bookbankUrl: String, idNumber: String,
        nationalCardUrl: String, userName: String,
        userMobile: String, userEmail: String
    ) {
        // Each argument goes under its own flat key; org.json does not split dotted keys into
        // nested objects.
        val json = JSONObject().apply {
            put("bank.name", bankName)
            put("bank.code", bankCode)
            put("bank_account_number", bankAccount)
            put("book_bank_picture_url", bookbankUrl)
            put("identification_number", idNumber)
            put("national_id_card_picture_url", nationalCardUrl)
            put("name", userName)
            put("cellphone", userMobile)
            put("email", userEmail)
        }

        // The body is sent as UTF-8, and the token is sent after a lowercase "bearer " prefix in
        // Authorization.
        Fuel.post(verifyUrl).body(json.toString(), Charset.forName("UTF-8")).header(
            mapOf(
                PARAM_AUTH to "bearer $token",
                PARAM_APIKEY to "YOUR_API_KEY",
                PARAM_CONTENT_TYPE to "application/json"
            )
        ).responseObject(VerifyData.Deserializer()) { _, _, result ->
            when(result) {
                is Result.Success -> listener.postVerifyDataSuccess(result.value)
                is Result.Failure -> listener.postVerifyDataFailure(result.error)
            }
        }
    }

    /**
     * The caller implements this to receive the outcome of getVerifyAccount; each request calls
     * exactly one of the two methods.
     */
    interface GetVerifyListener {
        fun getVerifyDataSuccess(data: VerifyData)
        fun getVerifyDataFailure(error: FuelError)
    }

    interface PostVerifyListener {
        fun postVerifyDataSuccess(data: VerifyData)
        fun postVerifyDataFailure(error: FuelError)
    }
}

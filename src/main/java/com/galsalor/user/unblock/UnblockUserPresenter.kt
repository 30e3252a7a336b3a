/*
 * Makes this screen's two calls with the Fuel HTTP library: a GET that fetches the blocklist and a
 * PUT that unblocks one user. Each call sends a bearer token and an API key header and parses the
 * body with a model Deserializer. It then reports to the given listener, with the parsed data on
 * success or the FuelError on failure. The calls are asynchronous and the class keeps no
 * per-request state, so callers create a new presenter for each call.
 */
package com.galsalor.user.unblock

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import com.galsalor.model.User
import com.galsalor.model.UserBlock
import com.galsalor.model.UserProfile
import org.json.JSONObject

class UnblockUserPresenter {

    val PARAM_AUTH          = "Authorization"
    val PARAM_CONTENT_TYPE  = "Content-Type"
    val PARAM_APIKEY        = "X-APIKEY"

    fun getBlocklist(listener: BlocklistListener, token: String){
        val url = "https://service.musicapp.example/core/v1/users/block"

        // The Authorization value is "bearer " plus the token; for example, the token abc gives
        // "bearer abc".
        var params= mapOf(
            PARAM_AUTH    to "bearer $token",
            PARAM_APIKEY  to "YOUR_API_KEY"
        )

        // Get Request
        Fuel.get(url)
            .header(params)
            .responseObject(UserBlock.Deserializer()) { request, response, result ->
                when (result) {
                    is Result.Failure -> {
                        listener.getBlocklistFailure(result.getException())
                    }
                    is Result.Success -> {
                        // Only the users list of the parsed UserBlock is passed on.
                        listener.getBlocklistSuccess(result.get().users)
                    }
                }

            }
    }

    fun unblockUser(listener: UnblockUserListener, token: String, userId: String){
        // The user id is inserted into the path as given, as the last segment.
        val url = "https://service.musicapp.example/core/v1/users/un-block/$userId"

        var param = JSONObject()
        // The body is {"block_type":"user"}, sent with the JSON Content-Type header below.
        param.put("block_type", "user")

        var params= mapOf(
            PARAM_AUTH          to "bearer $token",
            PARAM_CONTENT_TYPE  to "application/json",
            PARAM_APIKEY        to "YOUR_API_KEY"
        )

        // Put Request
        Fuel.put(url)
            .body(param.toString())
            .header(params)
            .responseObject(UserProfile.Deserializer()) { request, response, result ->
                when (result) {
                    is Result.Failure -> {
                        listener.getUnblockUserFailure(result.getException())
                    }
                    is Result.Success -> {
                        // The profile comes from the response, and the fragment matches it to a
                        // row by its id.
                        listener.getUnblockUserSuccess(result.get())
                    }
                }

            }
    }

    interface BlocklistListener {
        fun getBlocklistSuccess(users: ArrayList<User>)

        fun getBlocklistFailure(error: FuelError)
    }

    interface UnblockUserListener{
        fun getUnblockUserSuccess(profile: UserProfile)

        fun getUnblockUserFailure(error: FuelError)
    }
}

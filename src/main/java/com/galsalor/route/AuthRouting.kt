/*
 * Defines two authentication requests as Fuel routes under one shared base URL. GetToken POSTs a
 * token together with the device, device token and ud_id values to the facebook path. RefreshToken
 * sends a GET to the refresh path, carrying the refresh token in the Authorization header and no
 * parameters. Both routes send the X-APIKEY header. Fuel builds each request from basePath, path,
 * method, headers and params.
 */
package com.galsalor.route

import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.util.FuelRouting

sealed class AuthRouting : FuelRouting {
    override val basePath: String
        get() = "https://api.backend.example/auth"

    /**
     * These names are instance properties of the sealed parent, so every route object carries them
     * and both subclasses read the same values.
     */
    val PATH_FACEBOOK = "facebook"
    val PATH_REFRESH = "refresh"

    val PARAM_TOKEN = "token"
    val PARAM_DEVICE = "device"
    val PARAM_DEVICE_TOKEN = "device_token"
    val PARAM_UDID = "ud_id"
    val PARAM_APIKEY = "X-APIKEY"
    val PARAM_AUTH = "Authorization"

    class GetToken(
        val token: String,
        private val device: String,
        private val deviceToken: String,
        private val udid: String
    ) : AuthRouting() {
        override val method: Method
            get() = Method.POST
        override val path: String
            get() = PATH_FACEBOOK

        override val headers: Map<String, String>?
            get() = mapOf(PARAM_APIKEY to "YOUR_API_KEY")

        override val params: List<Pair<String, Any?>>?
            get() =
                listOf(PARAM_TOKEN to token, PARAM_DEVICE to device, PARAM_DEVICE_TOKEN to deviceToken, PARAM_UDID to udid)
    }

    class RefreshToken(val refreshToken: String) : AuthRouting() {
        override val method: Method
            get() = Method.GET
        override val path: String
            get() = PATH_REFRESH

        override val headers: Map<String, String>?
            get() = mapOf(PARAM_APIKEY to "YOUR_API_KEY", PARAM_AUTH to refreshToken)

        /**
         * The refresh token travels only in the header, so this request has no parameters.
         */
        override val params: List<Pair<String, Any?>>?
            get() = null
    }

}

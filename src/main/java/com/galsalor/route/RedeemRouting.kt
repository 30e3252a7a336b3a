/*
 * Defines GET routes for redeems, split by status into the "pending" and "done" subpaths of the
 * redeems base URL. Both send the API key together with a token in the Authorization header, and
 * neither sends query parameters.
 */
package com.galsalor.route

import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.util.FuelRouting

sealed class RedeemRouting : FuelRouting {

    override val basePath: String
        get() = "https://service.app.example/core/v1/redeems"

    val PARAM_CONTENT_TYPE = "Content-Type"
    val PARAM_APIKEY = "X-APIKEY"
    val PARAM_AUTH = "Authorization"

    class getRedeemPending(
        val token: String
    ) : RedeemRouting() {
        override val method: Method
            get() = Method.GET
        override val path: String
            get() = "pending"
        override val params: List<Pair<String, Any?>>?
            get() = null
        override val headers: Map<String, String>?
            get() = mapOf(PARAM_APIKEY to "YOUR_API_KEY", PARAM_AUTH to token)
    }

    class getRedeemDone(
        val token: String
    ) : RedeemRouting() {
        override val method: Method
            get() = Method.GET
        override val path: String
            get() = "done"
        override val params: List<Pair<String, Any?>>?
            get() = null
        /**
         * This uses the same raw-token header as getRedeemPending; only the "done" path differs.
         */
        override val headers: Map<String, String>?
            get() = mapOf(PARAM_APIKEY to "YOUR_API_KEY", PARAM_AUTH to token)
    }

}

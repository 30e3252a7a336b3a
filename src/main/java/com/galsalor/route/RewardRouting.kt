/*
 * Defines a single GET route that lists rewards. The empty path targets the rewards base URL, and
 * only the API key header is sent, with no token or query parameters.
 */
package com.galsalor.route

import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.util.FuelRouting

sealed class RewardRouting : FuelRouting {
    override val basePath: String
        get() = "https://service.app.example/core/v1/rewards"

    val PARAM_APIKEY = "X-APIKEY"

    /**
     * The route takes no arguments, so every instance builds the same request.
     */
    class getRedeemReward(
    ): RewardRouting() {
        override val method: Method
            get() = Method.GET
        override val path: String
            get() = ""
        override val params: List<Pair<String, Any?>>?
            get() = null
        override val headers: Map<String, String>?
            get() = mapOf(PARAM_APIKEY to "YOUR_API_KEY")
    }

}

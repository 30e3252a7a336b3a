/*
 * Defines authenticated GET routes for the recommend endpoint. Both target the base URL with an
 * empty path and send the API key and a bearer token. One fetches the initial list, while the
 * lazy-load variant adds skip-based paging through query parameters.
 */
package com.galsalor.route

import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.util.FuelRouting

sealed class RecommendRouting : FuelRouting {
    override val basePath: String
        get() = "https://service.app.example/core/v1/recommend"

    val PARAM_AUTH = "Authorization"
    val PARAM_APIKEY = "X-APIKEY"

    class getRecommend(
        val token: String
    ) : RecommendRouting() {
        override val method: Method
            get() = Method.GET
        override val path: String
            get() = ""
        override val params: List<Pair<String, Any?>>?
            get() = null
        override val headers: Map<String, String>?
            get() = mapOf(PARAM_APIKEY to "YOUR_API_KEY", PARAM_AUTH to "bearer " + token)
    }

    class getRecommendLazyload(
        val token: String,
        val items: Int
    ) : RecommendRouting() {
        override val method: Method
            get() = Method.GET
        override val path: String
            get() = ""
        override val params: List<Pair<String, Any?>>?
            get() = listOf(
                "filter[limit]" to "0",
                "filter[skip]" to items
            )
        override val headers: Map<String, String>?
            get() = mapOf(PARAM_APIKEY to "YOUR_API_KEY", PARAM_AUTH to "bearer " + token)
    }
}

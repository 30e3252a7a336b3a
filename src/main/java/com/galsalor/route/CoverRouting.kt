/*
 * Defines a single GET route for the covers endpoint, where the slug is the full path below the
 * base URL. Only the API key header is sent, with no token and no query parameters.
 */
package com.galsalor.route

import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.util.FuelRouting

sealed class CoverRouting : FuelRouting {
    override val basePath: String
        get() = "https://service.app.example/core/v1/covers"

    val PARAM_APIKEY = "X-APIKEY"

    class getVideoFromDeeplink(
        val slug: String
    ): CoverRouting() {
        override val method: Method
            get() = Method.GET
        override val path: String
            get() = slug
        override val params: List<Pair<String, Any?>>?
            get() = null
        override val headers: Map<String, String>?
            get() = mapOf(PARAM_APIKEY to "YOUR_API_KEY")
    }
}

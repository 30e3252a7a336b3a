/*
 * Defines routes under the home-with-hashtag endpoint. One fetches the home feed at the base path
 * itself, and two page through present and past contests by a skip count. Every route is a GET
 * that sends only the API key header and no token.
 */
package com.galsalor.route

import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.util.FuelRouting

sealed class HomeRouting : FuelRouting {
    override val basePath: String
        get() = "https://service.app.example/core/v1/homeWithHashtag"

    val PARAM_APIKEY = "X-APIKEY"

    class GetHome : HomeRouting() {
        override val method: Method
            get() = Method.GET
        override val headers: Map<String, String>?
            get() = mapOf(PARAM_APIKEY to "YOUR_API_KEY")
        override val params: List<Pair<String, Any?>>?
            get() = null
        /**
         * An empty path makes the request target the base URL unchanged.
         */
        override val path: String
            get() = ""
    }

    class GetOngoingLazyload(
        private val items : Int
    ) : HomeRouting() {
        override val method: Method
            get() = Method.GET
        /**
         * The skip filter is concatenated into the path string rather than returned from params,
         * so items = 10 gives "present-contest?filter[skip]=10". With params null, this is the
         * only query data sent.
         */
        override val path: String
            get() = "present-contest?filter[skip]=" + items
        override val params: List<Pair<String, Any?>>?
            get() = null
        override val headers: Map<String, String>?
            get() = mapOf(PARAM_APIKEY to "YOUR_API_KEY")
    }

    class GetPreviousLazyload(
        private val items : Int
    ) : HomeRouting() {
        override val method: Method
            get() = Method.GET
        /**
         * Past contests follow the same pattern, so items = 0 yields
         * "pass-contest?filter[skip]=0".
         */
        override val path: String
            get() = "pass-contest?filter[skip]=" + items
        override val params: List<Pair<String, Any?>>?
            get() = null
        override val headers: Map<String, String>?
            get() = mapOf(PARAM_APIKEY to "YOUR_API_KEY")
    }

}

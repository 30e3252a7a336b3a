/*
 * Describes contest endpoints as Fuel routes. Each subclass supplies the HTTP method, the path
 * below the shared contests base URL, optional query parameters and headers, and Fuel assembles
 * the request from these. All four routes are GET calls that send the API key and a bearer token,
 * and three of them page through a contest's listings by a skip count.
 */
package com.galsalor.route

import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.util.FuelRouting

sealed class ContestRouting : FuelRouting {

    override val basePath: String
        get() = "https://service.app.example/core/v1/contests"

    /**
     * These header names are instance properties, so every route object carries its own copy for
     * building its headers map.
     */
    val PARAM_AUTH = "Authorization"
    val PARAM_APIKEY = "X-APIKEY"

    /**
     * Fetches one contest. The slug alone is the whole path below the base URL, and no query
     * parameters are sent.
     */
    class getContest(
        val slug: String,
        val token: String
    ) : ContestRouting() {
        override val method: Method
            get() = Method.GET
        override val path: String
            get() = slug
        override val params: List<Pair<String, Any?>>?
            get() = null
        override val headers: Map<String, String>?
            get() = mapOf(PARAM_APIKEY to "YOUR_API_KEY", PARAM_AUTH to "bearer " + token)
    }

    /**
     * Pages through a contest's top listing. The path is the slug plus "/top/", and items is sent
     * as filter[skip], so items = 20 asks the server to skip the first 20 entries.
     */
    class getTopLazyload(
        val slug: String,
        val token: String,
        val items : Int
    ) : ContestRouting() {
        override val method: Method
            get() = Method.GET
        override val path: String
            get() = slug + "/top/"
        override val params: List<Pair<String, Any?>>?
            get() = listOf(
                "filter[limit]" to 0,
                "filter[skip]" to items
            )
        override val headers: Map<String, String>?
            get() = mapOf(PARAM_APIKEY to "YOUR_API_KEY", PARAM_AUTH to "bearer " + token)
    }

    /**
     * Has the same paging shape as getTopLazyload; among the three lazy-load routes only the
     * "/fresh/", "/top/" or "/hot/" segment differs.
     */
    class getFreshLazyload(
        val slug: String,
        val token: String,
        val items : Int
    ) : ContestRouting() {
        override val method: Method
            get() = Method.GET
        override val path: String
            get() = slug + "/fresh/"
        override val params: List<Pair<String, Any?>>?
            get() = listOf(
                "filter[limit]" to 0,
                "filter[skip]" to items
            )
        override val headers: Map<String, String>?
            get() = mapOf(PARAM_APIKEY to "YOUR_API_KEY", PARAM_AUTH to "bearer " + token)
    }

    /**
     * Hot-listing variant. Here items = 0 sends filter[skip]=0, so nothing is skipped.
     */
    class getHotLazyload(
        val slug: String,
        val token: String,
        val items : Int
    ) : ContestRouting() {
        override val method: Method
            get() = Method.GET
        override val path: String
            get() = slug + "/hot/"
        override val params: List<Pair<String, Any?>>?
            get() = listOf(
                "filter[limit]" to 0,
                "filter[skip]" to items
            )
        override val headers: Map<String, String>?
            get() = mapOf(PARAM_APIKEY to "YOUR_API_KEY", PARAM_AUTH to "bearer " + token)
    }

}

/*
 * Describes each GET request of the hashtag service as a FuelRouting object, and every nested
 * class supplies the method, path, params and headers for one request. The request URL is the
 * shared base path with the class's path appended. Query strings are built into that path, so
 * params is always null. Every route sends the API key header, and the routes that take a token
 * also send a bearer Authorization header.
 */
package com.galsalor.hashtag

import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.util.FuelRouting

abstract class HashtagRouting : FuelRouting {
    /**
     * Header names shared by every route below.
     */
    val PARAM_AUTH = "Authorization"
    val PARAM_APIKEY = "X-APIKEY"

    override val basePath: String
        get() = "https://service.app.example/core/v1/hashtags"

    /**
     * The path starts with "?", so the query goes straight onto the base path: hashtag "fun" gives
     * the base path followed by ?hashtag=fun.
     */
    class AutoCompleteHashtags(val token: String, val hashtag: String):HashtagRouting(){
        override val method: Method
            get() = Method.GET
        override val path: String
            get() = "?hashtag=${hashtag}"
        override val params: List<Pair<String, Any?>>?
            get() = null
        override val headers: Map<String, String>?
            get() = mapOf(Pair(PARAM_AUTH, "bearer ${token}"), Pair(PARAM_APIKEY, "YOUR_API_KEY"))
    }
    /**
     * The empty path sends the request to the base path itself, with only the API key header and
     * no Authorization.
     */
    class GetHashtag : HashtagRouting() {
        override val method: Method
            get() = Method.GET

        override val path: String
            get() = ""

        override val params: List<Pair<String, Any?>>?
            get() = null

        override val headers: Map<String, String>?
            get() = mapOf(Pair(PARAM_APIKEY, "YOUR_API_KEY"))
    }

    /**
     * The slug becomes one path segment: slug "summer" gives the base path followed by /summer.
     */
    class GetHashtagWithVideo(val token: String, val slug: String) : HashtagRouting() {
        override val method: Method
            get() = Method.GET

        override val path: String
            get() = "/${slug}"

        override val params: List<Pair<String, Any?>>?
            get() = null

        override val headers: Map<String, String>?
            get() = mapOf(Pair(PARAM_AUTH, "bearer ${token}"), Pair(PARAM_APIKEY, "YOUR_API_KEY"))
    }

    /**
     * The items count is sent as filter[skip]: items 20 gives ?filter[skip]=20 on the base path.
     */
    class GetHashtagLazyload(val items:Int):HashtagRouting(){
        override val path: String
            get() = "?filter[skip]=${items}"
        override val method: Method
            get() = Method.GET
        override val headers: Map<String, String>?
            get() = mapOf(Pair(PARAM_APIKEY, "YOUR_API_KEY"))
        override val params: List<Pair<String, Any?>>?
            get() = null
    }

    /**
     * Combines the slug segment with the skip filter, so slug "summer" and items 20 give
     * /summer/?filter[skip]=20.
     */
    class GetHashtagVideoLazyload(val token: String, val slug: String, val items:Int):HashtagRouting(){
        override val path: String
            get() = "/${slug}/?filter[skip]=${items}"
        override val method: Method
            get() = Method.GET
        override val headers: Map<String, String>?
            get() = mapOf(Pair(PARAM_AUTH, "bearer ${token}"), Pair(PARAM_APIKEY, "YOUR_API_KEY"))
        override val params: List<Pair<String, Any?>>?
            get() = null
    }
}

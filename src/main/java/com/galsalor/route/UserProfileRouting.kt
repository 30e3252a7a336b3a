/*
 * Defines the Fuel routes for profile, video and follow calls on the core v1 API, with one nested
 * subclass per call. Each subclass sets the HTTP method, a path built from its constructor
 * arguments, optional parameters, and headers carrying the caller's bearer token plus an API key.
 * A caller builds a route with the session token and passes it to Fuel, which combines basePath
 * and path and sends the request. The sealed parent holds the shared base URL and the header and
 * parameter names.
 */
package com.galsalor.route

import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.util.FuelRouting

/**
 * Because the class is sealed, the only routes are the subclasses declared here, so a when over
 * UserProfileRouting can be exhaustive.
 */
sealed class UserProfileRouting: FuelRouting {
    override val basePath: String
        get() = "https://service.backend.example/core/v1"

    /**
     * These names are instance properties of the parent, so every nested route reaches them by
     * inheritance rather than through an outer-class reference. Renaming one changes the header or
     * parameter name sent by every route.
     */
    val PARAM_AUTH = "Authorization"
    val PARAM_APIKEY = "X-APIKEY"
    val PARAM_NAME = "name"
    val PARAM_PICTURE_URL = "picture_url"
    val PARAM_DESCRIPTION = "description"
    val PARAM_URL_LINK = "url_link"

    class GetUserProfile(val token: String): UserProfileRouting() {
        override val method: Method
            get() = Method.GET
        override val path: String
            get() = "/users/me"
        override val params: List<Pair<String, Any>>?
            get() = null
        override val headers: Map<String, String>?
            get() = mapOf(PARAM_AUTH to "bearer $token", PARAM_APIKEY to "YOUR_API_KEY")
    }

    class GetUserVideo(val token: String): UserProfileRouting(){
        override val headers: Map<String, String>?
            get() = mapOf(PARAM_AUTH to "bearer $token", PARAM_APIKEY to "YOUR_API_KEY")
        override val method: Method
            get() = Method.GET
        override val path: String
            get() = "/users/my-video"
        override val params: List<Pair<String, Any>>?
            get() = null
    }

    class GetUserVideoLazyload(val token: String, val items: Int): UserProfileRouting(){
        override val headers: Map<String, String>?
            get() = mapOf(PARAM_AUTH to "bearer $token", PARAM_APIKEY to "YOUR_API_KEY")
        override val method: Method
            get() = Method.GET
        override val path: String
            get() = "/users/my-video"
        /**
         * For a GET, Fuel appends these as query parameters. GetUserVideoLazyload(t, 20) requests
         * /users/my-video with filter[limit]=0 and filter[skip]=20, so items is the number of
         * videos to skip.
         */
        override val params: List<Pair<String, Any>>?
            get() = listOf(
                "filter[limit]" to 0,
                "filter[skip]" to items)
    }

    /**
     * Deletes one of the caller's videos, identified by the slug embedded in the path.
     */
    class RemoveUserVideo(val token: String, val videoSlug: String): UserProfileRouting(){
        override val headers: Map<String, String>?
            get() = mapOf(PARAM_AUTH to "bearer $token", PARAM_APIKEY to "YOUR_API_KEY")
        override val method: Method
            get() = Method.DELETE
        override val path: String
            get() = "users/my-video/$videoSlug"
        override val params: List<Pair<String, Any>>?
            get() = null
    }

    /**
     * Unlike the users routes, this one targets another user through the id in the path, while
     * still authenticating as the caller.
     */
    class GetOtherProfile(val token: String, val userId: String): UserProfileRouting(){
        override val headers: Map<String, String>?
            get() = mapOf(PARAM_AUTH to "bearer $token", PARAM_APIKEY to "YOUR_API_KEY")
        override val method: Method
            get() = Method.GET
        override val path: String
            get() = "user-profile/$userId"
        override val params: List<Pair<String, Any>>?
            get() = null
    }

    class GetOtherVideo(val token: String, val userId: String): UserProfileRouting(){
        override val headers: Map<String, String>?
            get() = mapOf(PARAM_AUTH to "bearer $token", PARAM_APIKEY to "YOUR_API_KEY")
        override val method: Method
            get() = Method.GET
        override val path: String
            get() = "user-video/$userId"
        override val params: List<Pair<String, Any>>?
            get() = null
    }

    /**
     * Uses the same skip-based paging as GetUserVideoLazyload, applied to another user's videos.
     */
    class GetOtherVideoLazyload(val token: String, val userId: String, val items: Int): UserProfileRouting(){
        override val headers: Map<String, String>?
            get() = mapOf(PARAM_AUTH to "bearer $token", PARAM_APIKEY to "YOUR_API_KEY")
        override val method: Method
            get() = Method.GET
        override val path: String
            get() = "user-video/$userId"
        override val params: List<Pair<String, Any>>?
            get() = listOf(
                "filter[limit]" to 0,
                "filter[skip]" to items)
    }

    /**
     * Follow and unfollow are both PUT requests with no parameters; only the path segment tells
     * them apart.
     */
    class FollowUser(val token: String, val userId: String): UserProfileRouting(){
        override val headers: Map<String, String>?
            get() = mapOf(PARAM_AUTH to "bearer $token", PARAM_APIKEY to "YOUR_API_KEY")
        override val method: Method
            get() = Method.PUT
        override val path: String
            get() = "users/follow/$userId"
        override val params: List<Pair<String, Any>>?
            get() = null
    }

    class UnfollowUser(val token: String, val userId: String): UserProfileRouting(){
        override val headers: Map<String, String>?
            get() = mapOf(PARAM_AUTH to "bearer $token", PARAM_APIKEY to "YOUR_API_KEY")
        override val method: Method
            get() = Method.PUT
        override val path: String
            get() = "users/un-follow/$userId"
        override val params: List<Pair<String, Any>>?
            get() = null
    }

    /**
     * description is a var, so it can be changed after construction. Because the getter rebuilds
     * the params list on every read, the next read picks up the new value.
     */
    class UpdateProfile(val token: String, val name: String, val avatarUrl: String, var description: String, val urlLink: String): UserProfileRouting(){
        override val headers: Map<String, String>?
            get() = mapOf(PARAM_AUTH to "bearer $token", PARAM_APIKEY to "YOUR_API_KEY")
        override val method: Method
            get() = Method.PUT
        override val path: String
            get() = "users/update-profile"
        /**
         * All four fields are sent on every update; none of them is optional in this route.
         */
        override val params: List<Pair<String, Any>>?
            get() = listOf(
                PARAM_NAME to name,
                PARAM_PICTURE_URL to avatarUrl,
                PARAM_DESCRIPTION to description,
                PARAM_URL_LINK to urlLink
            )
    }

    /**
     * A GET with no parameters, authenticated in the same way as the other routes.
     */
    class VerifyAccount(val token: String): UserProfileRouting(){
        override val headers: Map<String, String>?
            get() = mapOf(PARAM_AUTH to "bearer $token", PARAM_APIKEY to "YOUR_API_KEY")
        override val method: Method
            get() = Method.GET
        override val path: String
            get() = "users/verified"
        override val params: List<Pair<String, Any>>?
            get() = null
    }
}

/*
 * Describes each comment-related endpoint as a FuelRouting value that Fuel.request turns into an
 * HTTP request against the shared base path. Every subclass fixes a method, a path built from its
 * constructor arguments and an API key header. Only the two POST routes add a comment parameter
 * and a bearer Authorization header built from the caller's token.
 */
package com.galsalor.comment.presenter

import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.util.FuelRouting

sealed class CommentRouting : FuelRouting{
    /**
     * Fuel joins this with each subclass's path, so every path starts with a slash.
     */
    override val basePath = "https://service.example/core/v1"
    /**
     * These names are instance properties, so each route object reads them from its base class
     * when its getters run.
     */
    val PARAM_COMMENT  = "comment"
    val PARAM_AUTH =  "Authorization"
    val PARAM_APIKEY = "X-APIKEY"
    class GetVideo(private val slugVideo: String) : CommentRouting(){
        override val method: Method
            get() = Method.GET
        override val path: String
            get() = "/covers/$slugVideo"
        override val headers: Map<String, String>?
            get() = mapOf(
                    PARAM_APIKEY to "YOUR_API_KEY"
            )
        override val params: List<Pair<String, Any?>>?
            get() = null
    }
    class PostComment(val token:String,private val slugVideo: String,val comment:String) : CommentRouting(){
        override val method: Method
            get() = Method.POST
        override val path: String
            get() = "/users/comments/$slugVideo"
        override val headers: Map<String, String>?
            get() = mapOf(
                    PARAM_AUTH to "bearer "+token,
                    PARAM_APIKEY to "YOUR_API_KEY"
            )
        /**
         * For a POST, Fuel sends these params in the request body, so the comment text travels
         * there rather than in the path.
         */
        override val params: List<Pair<String, Any?>>?
            get() = listOf(
                   PARAM_COMMENT to comment
            )
    }

    class GetComment(private val slugVideo: String,val skip : String , private val limit : String) : CommentRouting(){
        override val method: Method
            get() = Method.GET
        override val path: String
            get() = "/comments/$slugVideo?filter[skip]=$skip&filter[limit]=$limit"
        override val headers: Map<String, String>?
            get() = mapOf(
                    PARAM_APIKEY to "YOUR_API_KEY"
            )
        override val params: List<Pair<String, Any?>>?
            get() = null
    }

    class PostReply(val token:String,private val slugComment: String,val comment: String) : CommentRouting(){
        override val method: Method
            get() = Method.POST
        override val path: String
            get() = "/users/comments/reply/$slugComment"
        override val headers: Map<String, String>?
            get() = mapOf(
                    PARAM_AUTH to "bearer "+token,
                    PARAM_APIKEY to "YOUR_API_KEY"
            )
        override val params: List<Pair<String, Any?>>?
            get() = listOf(
                    PARAM_COMMENT to comment
            )
    }

    class GetReply(private val slugComment: String,val skip : String , private val limit : String) : CommentRouting(){
        override val method: Method
            get() = Method.GET
        /**
         * Uses the same paging filter as GetComment, applied to the replies of one comment.
         */
        override val path: String
            get() = "/comments/reply/$slugComment?filter[skip]=$skip&filter[limit]=$limit"
        override val headers: Map<String, String>?
            get() = mapOf(
                    PARAM_APIKEY to "YOUR_API_KEY"
            )
        override val params: List<Pair<String, Any?>>?
            get() = null
    }
}

/*
 * Small working replacement of Fuel 1.x (not served on Maven Central): the HTTP methods the app's
 * routes and presenters use.
 */
package com.github.kittinunf.fuel.core

enum class Method(val value: String) {
    GET("GET"),
    POST("POST"),
    PUT("PUT"),
    DELETE("DELETE")
}

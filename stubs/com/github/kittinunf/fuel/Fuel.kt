/*
 * Small working replacement of Fuel 1.x (com.github.kittinunf.fuel), which Maven Central does not
 * serve (only Fuel 2, whose FuelRouting, DataPart and upload API do not fit the app's routes).
 * Builds the requests the app sends; Request does the HTTP.
 */
package com.github.kittinunf.fuel

import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.util.FuelRouting

object Fuel {

    fun get(url: String) = Request(Method.GET, url, null)

    fun post(url: String) = Request(Method.POST, url, null)

    fun put(url: String) = Request(Method.PUT, url, null)

    fun upload(url: String, method: Method = Method.POST, parameters: List<Pair<String, Any?>>? = null) =
        Request(method, url, parameters, multipart = true)

    /**
     * The URL is the route's base path with its path added: an empty path is the base path itself,
     * a path starting with "?" or "/" goes straight onto it, any other path is one more segment.
     */
    fun request(route: FuelRouting): Request {
        val path = route.path
        val url = when {
            path.isEmpty() -> route.basePath
            path.startsWith("?") || path.startsWith("/") -> route.basePath + path
            else -> route.basePath + "/" + path
        }
        return Request(route.method, url, route.params).header(route.headers ?: emptyMap())
    }
}

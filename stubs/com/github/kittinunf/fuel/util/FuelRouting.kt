/*
 * Small working replacement of Fuel 1.x (com.github.kittinunf.fuel), which Maven Central does not
 * serve (only Fuel 2, whose API does not fit the app's routes). A route: Fuel.request(route) sends
 * method + (basePath + path) with these params and headers.
 */
package com.github.kittinunf.fuel.util

import com.github.kittinunf.fuel.core.Method

interface FuelRouting {
    val basePath: String
    val method: Method
    val path: String
    val params: List<Pair<String, Any?>>?
    val headers: Map<String, String>?
}

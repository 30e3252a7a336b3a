/*
 * Small working replacement of Fuel 1.x's Android extension (Fuel 1.x is not served on Maven
 * Central): responseJson hands a 2xx body on as Json, whose content the callers parse with Gson.
 */
package com.github.kittinunf.fuel.android.extension

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

class Json(val content: String)

fun Request.responseJson(handler: (Request, Response, Result<Json, FuelError>) -> Unit) =
    enqueue(handler) { Json(String(it.data, Charsets.UTF_8)) }

/*
 * Callback contract receiving either the parsed shakes response or the request's failure.
 */
package com.galsalor.shakes

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.ShakesResponse

interface ShakesListener {
    fun onSendShakesSuccess(response:ShakesResponse)
    fun onSendShakesFailure(error:FuelError)
}

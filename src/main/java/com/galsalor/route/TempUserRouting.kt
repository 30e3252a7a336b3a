/*
 * Describes a single Fuel route: a POST to the temporary-user signup endpoint that sends only an
 * API key header and no bearer token.
 */
package com.galsalor.route

import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.util.FuelRouting

sealed class TempUserRouting : FuelRouting {
    override val basePath: String
        get() = "https://service.backend.example/auth/signup/temp-user"

    class getTempUserToken : TempUserRouting() {
        override val method: Method
            get() = Method.POST
        override val path: String
            get() = ""
        override val params: List<Pair<String, Any>>?
            get() = null
        override val headers: Map<String, String>?
            get() = mapOf("X-APIKEY" to "YOUR_API_KEY")
    }
}

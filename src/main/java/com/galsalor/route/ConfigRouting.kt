/*
 * A single Fuel route that fetches the configuration with a GET to the base URL itself. The path
 * is empty, the only header is X-APIKEY, and there are no parameters.
 */
package com.galsalor.route

import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.util.FuelRouting

sealed class ConfigRouting : FuelRouting {

    override val basePath: String
        get() = "https://api.backend.example/core/v1/configs"

    class GetConfig() : ConfigRouting() {
        override val method: Method
            get() = Method.GET
        override val path: String
            get() = ""

        override val headers: Map<String, String>?
            get() = mapOf("X-APIKEY" to "YOUR_API_KEY")

        override val params: List<Pair<String, Any?>>?
            get() = null
    }

}

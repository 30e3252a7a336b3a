/*
 * Posts a video report to a per-slug endpoint. The JSON body holds the reason index, and the
 * request carries bearer-token, content-type and API key headers. The result goes to the listener.
 */
package com.galsalor.report

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import org.json.JSONObject

class ReportVideoPresenter(private val mListener: ReportVideoListener) {
    val PARAM_AUTH = "Authorization"
    val PARAM_CONTENT_TYPE = "Content-Type"
    val PARAM_APIKEY = "X-APIKEY"
    val PARAM_INDEX = "index"

    fun reportVideo(videoSlug: String, token: String, index: Int) {
        val url = "https://service.api.example/core/v1/reports/$videoSlug"
        val body = JSONObject()
        body.put(PARAM_INDEX, index)

        Fuel.post(url).body(body.toString())
                .header(mapOf(PARAM_AUTH to "bearer $token",
                        PARAM_CONTENT_TYPE to "application/json",
                        PARAM_APIKEY to "YOUR_API_KEY"))
                .response { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            mListener.onReportVideoSuccess()
                        }
                        is Result.Failure -> {
                            mListener.onReportVideoFailure(result.error)
                        }
                    }
                }
    }
}

/*
 * Increments a video's share counter by sending a PUT with a fixed JSON body to a counter path
 * ending in the video slug. The parsed Counter or the error then goes to the ShareCountListener
 * held from construction. The listener cannot be replaced, so every request's result reaches that
 * same object.
 */
package com.galsalor.share

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.galsalor.model.Counter
import org.json.JSONObject

class ShareCountPresenter {

    private val PARAM_AUTH                                  = "Authorization"
    private val PARAM_CONTENT_TYPE                          = "Content-Type"
    private val PARAM_APIKEY                                = "X-APIKEY"
    private val PARAM_ACTION                                = "action"
    private val PARAM_MODEL                                 = "model"
    private val PARAM_PERIOD                                = "period"

    private val mListener                                   : ShareCountListener

    constructor(listener: ShareCountListener) {
        this.mListener  = listener
    }

    fun sendShareCounter(token : String, videoSlug:String){

        // The slug is concatenated unescaped, so it must already be a valid path segment; slug
        // "abc" gives a URL ending in /counter/abc.
        val url         = "https://service.example/core/v1/counter/" + videoSlug

        // The body is identical for every call, {"action":"shares","model":"cover","period":1}, so
        // only the URL identifies the video.
        val jsonObj                                         = JSONObject()
        jsonObj.put(PARAM_ACTION, "shares")
        jsonObj.put(PARAM_MODEL, "cover")
        jsonObj.put(PARAM_PERIOD, 1)


        // Fuel runs the request and parses the reply with Counter.Deserializer before calling the
        // handler below.
        Fuel.put(url)
                .body(jsonObj.toString())
                .header(mapOf(PARAM_AUTH to "bearer " + token,
                        PARAM_CONTENT_TYPE to "application/json",
                        PARAM_APIKEY to "YOUR_API_KEY"))
                .responseObject(Counter.Deserializer()) { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            mListener.sendShareCounterSuccess(result.value)
                        }
                        is Result.Failure ->{
                            mListener.sendShareCounterFailure(result.error)

                        }
                    }
                }


    }

}

/*
 * Sends a hashtag autocomplete query and reports either the parsed list or the error to
 * AutoHashtagsListener. The result comes through Fuel's response callback rather than as a return
 * value.
 */
package com.galsalor.upload.hashtag

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galsalor.hashtag.HashtagRouting
import com.galsalor.model.Hashtags

class AutoHashtagPresenter (private val mListener: AutoHashtagsListener){

    interface AutoHashtagsListener {
        fun onSuccessGetHashtag(list: ArrayList<Hashtags>)

        fun onFailureGetHashtag(error: FuelError)
    }

    fun searchHashtags(token: String, query: String){
        // The routing object carries the access token and the query. Gson parses the raw JSON body
        // text into a list of Hashtags, and the TypeToken keeps the element type.
        Fuel.request(HashtagRouting.AutoCompleteHashtags(token, query))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> { val type = object : TypeToken<ArrayList<Hashtags>>() {}.type
                            val hashtagsJson = Gson().fromJson<ArrayList<Hashtags>>(result.value.content, type)
                            mListener.onSuccessGetHashtag(hashtagsJson) }
                    is Result.Failure -> { mListener.onFailureGetHashtag(result.error) }
                }
            }
    }

}

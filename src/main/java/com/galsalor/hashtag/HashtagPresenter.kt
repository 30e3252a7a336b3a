/*
 * Makes network requests with Fuel that fetch hashtag lists or a single hashtag with its videos,
 * builds each request from a HashtagRouting value and reports the outcome to a listener. The list
 * calls parse the JSON body with Gson into ArrayList<Hashtags> and answer through
 * HashtagListListener. The video calls decode the response with HashtagWithVideo.Deserializer and
 * answer through HashtagListener. No state is held between calls, so each request stands alone and
 * its listener is the only way a result comes back.
 */
package com.galsalor.hashtag

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.core.FuelError
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galsalor.model.HashtagWithVideo
import com.galsalor.model.Hashtags

public class HashtagPresenter{
    /**
     * Callback for one hashtag together with its videos, shared by both video methods.
     */
    interface HashtagListener{
        fun onSuccessGetHashtag(hashtags : HashtagWithVideo)
        fun onFailureGetHashtag(error : FuelError)
    }

    /**
     * Callback for hashtag lists, shared by getHashtags and getHashtagsLazyload. Success receives
     * the parsed list and failure receives the FuelError.
     */
    interface HashtagListListener{
        fun onSuccessGetHashtagList(hashtags : ArrayList<Hashtags>)
        fun onFailureGetHashtagList(error : FuelError)
    }

    public fun getHashtags(listener : HashtagPresenter.HashtagListListener){
        Fuel.request(HashtagRouting.GetHashtag())
            .responseJson { request, response, result ->
                result.fold({ json ->
                    val listType = object : TypeToken<ArrayList<Hashtags>>() {}.type
                    val hashtags = Gson().fromJson<ArrayList<Hashtags>>(json.content, listType)
                    listener.onSuccessGetHashtagList(hashtags)  }
                    ,{ err ->
                        listener.onFailureGetHashtagList(err)
                    })
            }
    }

    /**
     * Works the same as getHashtags, except that the route is built from the items count.
     */
    public fun getHashtagsLazyload(listener : HashtagPresenter.HashtagListListener,items:Int){
        Fuel.request(HashtagRouting.GetHashtagLazyload(items))
            .responseJson { request, response, result ->
                result.fold({ json ->
                    val listType = object : TypeToken<ArrayList<Hashtags>>() {}.type
                    val hashtags = Gson().fromJson<ArrayList<Hashtags>>(json.content, listType)
                    listener.onSuccessGetHashtagList(hashtags)  }
                    ,{ err ->
                        listener.onFailureGetHashtagList(err)
                    })
            }
    }

    /**
     * Request errors and deserializer failures both arrive in the failure branch of the fold.
     */
    fun getHashtagWithVideo(listener: HashtagListener,token : String, slug : String){
        Fuel.request(HashtagRouting.GetHashtagWithVideo(token,slug))
            .responseObject(HashtagWithVideo.Deserializer()){ request, response, result ->
            result.fold(
                { data -> listener.onSuccessGetHashtag(data)},
                { err -> listener.onFailureGetHashtag(err) })

        }
    }

    fun getHashtagVideoLazyload(listener: HashtagListener,token : String, slug : String,items:Int){
        Fuel.request(HashtagRouting.GetHashtagVideoLazyload(token,slug,items))
            .responseObject(HashtagWithVideo.Deserializer()){ request, response, result ->
                result.fold(
                    { data -> listener.onSuccessGetHashtag(data)},
                    { err -> listener.onFailureGetHashtag(err) })

            }
    }

}

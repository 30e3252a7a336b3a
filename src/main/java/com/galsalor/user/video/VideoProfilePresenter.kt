package com.galsalor.user.video

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.util.FuelRouting
import com.github.kittinunf.result.Result
import com.galsalor.model.UserVideo
import com.galsalor.route.UserProfileRouting

class VideoProfilePresenter(private val mListener: VideoProfileListener) {

    fun getUserVideo(token: String) = getVideo(UserProfileRouting.GetUserVideo(token))

    fun getOtherVideo(token: String, userId: String) = getVideo(UserProfileRouting.GetOtherVideo(token, userId))

    fun getLazyloadUserVideo(token: String, items: Int) = getVideo(UserProfileRouting.GetUserVideoLazyload(token, items))

    fun getLazyloadOtherVideo(token: String, userId: String, items: Int) =
            getVideo(UserProfileRouting.GetOtherVideoLazyload(token, userId, items))

    private fun getVideo(route: FuelRouting) {
        Fuel.request(route).responseObject(UserVideo.Deserializer()) { _, _, result ->
            when (result) {
                is Result.Success -> mListener.onLoadUserVideoSuccess(result.value)
                is Result.Failure -> mListener.onLoadUserVideoFailure(result.error)
            }
        }
    }
}

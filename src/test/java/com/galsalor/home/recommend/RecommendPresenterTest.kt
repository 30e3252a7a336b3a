package com.galsalor.home.recommend

import com.galsalor.BackendRule
import com.galsalor.idleMainLooperUntil
import com.galsalor.model.Token
import com.galsalor.model.Video
import com.galsalor.user.temp.TempUserListener
import com.galsalor.user.temp.TempUserPresenter
import com.github.kittinunf.fuel.core.FuelError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecommendPresenterTest {

    @get:Rule
    val backend = BackendRule()

    private var mToken: Token? = null
    private var mVideos: ArrayList<Video>? = null
    private var mError: FuelError? = null

    private val mListener = object : RecommendPresenter.RecommendListener {
        override fun onRecommendLoadSuccess(video: ArrayList<Video>) {
            mVideos = video
        }

        override fun onRecommendLoadFailure(error: FuelError) {
            mError = error
        }
    }

    @Test
    fun tempUserGetsTheFeed() {
        TempUserPresenter(object : TempUserListener {
            override fun onGetTempUserSuccess(token: Token) {
                mToken = token
            }

            override fun onGetTempUserFailure(error: FuelError) = throw AssertionError("temp user failed", error)
        }).getTempUser()
        idleMainLooperUntil { mToken != null }

        RecommendPresenter(mListener).getRecommend(mToken!!.access)
        idleMainLooperUntil { mVideos != null || mError != null }

        assertTrue(mVideos!!.isNotEmpty())
        assertTrue(mVideos!!.all { it.contest != null || !it.hashtags.isNullOrEmpty() })
    }

    @Test
    fun staleTokenIsRefused() {
        RecommendPresenter(mListener).getRecommend("")
        idleMainLooperUntil { mVideos != null || mError != null }

        assertEquals(401, mError!!.response.statusCode)
    }
}

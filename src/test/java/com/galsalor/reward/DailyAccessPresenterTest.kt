package com.galsalor.reward

import com.galsalor.BackendRule
import com.galsalor.idleMainLooperUntil
import com.galsalor.model.AchieveResponse
import com.galsalor.signIn
import com.github.kittinunf.fuel.core.FuelError
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DailyAccessPresenterTest {

    @get:Rule
    val backend = BackendRule()

    private fun claim(token: String): AchieveResponse {
        var result: AchieveResponse? = null
        DailyAccessPresenter(object : DailyAccessListener {
            override fun onCallDailyAccessSuccess(body: AchieveResponse) {
                result = body
            }

            override fun onCallDailyAccessFailure(error: FuelError) = throw AssertionError("claim failed", error)
        }).getDailyAccess(token)
        idleMainLooperUntil { result != null }
        return result!!
    }

    @Test
    fun dailyAccessIsClaimedOncePerDay() {
        val token = signIn("facebook-token-of-nok").access

        val first = claim(token)
        val second = claim(token)

        assertEquals(true, first.success)
        assertEquals(1, first.data.dailyAccess)
        assertEquals(false, second.success)
        assertEquals(1, second.data.dailyAccess)
    }
}

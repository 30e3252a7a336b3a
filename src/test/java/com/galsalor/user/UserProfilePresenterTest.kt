package com.galsalor.user

import com.galsalor.BackendRule
import com.galsalor.idleMainLooperUntil
import com.galsalor.model.UserProfile
import com.galsalor.signIn
import com.github.kittinunf.fuel.core.FuelError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserProfilePresenterTest {

    @get:Rule
    val backend = BackendRule()

    private fun myProfile(token: String): UserProfile {
        var result: UserProfile? = null
        UserProfilePresenter(object : UserProfileListener {
            override fun onLoadUserProfileSuccess(profile: UserProfile) {
                result = profile
            }

            override fun onLoadUserProfileFailure(error: FuelError) = throw AssertionError("profile failed", error)
        }).getUserProfile(token)
        idleMainLooperUntil { result != null }
        return result!!
    }

    @Test
    fun signInTokenOfAnAccountGivesThatUsersProfile() {
        val profile = myProfile(signIn("seed-facebook-ploy").access)

        assertEquals("u-ploy", profile.id)
        assertEquals("Ploy", profile.name)
    }

    @Test
    fun firstSignInMakesAUserAndLaterSignInsFindIt() {
        val first = myProfile(signIn("facebook-token-of-nok").access)
        val again = myProfile(signIn("facebook-token-of-nok").access)
        val other = myProfile(signIn("facebook-token-of-dao").access)

        assertEquals(first.id, again.id)
        assertNotEquals(first.id, other.id)
    }
}

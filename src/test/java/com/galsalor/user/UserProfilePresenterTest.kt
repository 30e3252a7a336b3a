/*
 * Checks against the stub backend that a token from signIn leads to a user's profile: a seeded
 * token gives its seeded account, and a first sign-in creates a user that later sign-ins find
 * again.
 */
package com.galsalor.user

import com.galsalor.BackendRule
import com.galsalor.myProfile
import com.galsalor.signIn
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

        // The same Facebook token maps to one id on repeated sign-ins, while a different token
        // gets a different id.
        assertEquals(first.id, again.id)
        assertNotEquals(first.id, other.id)
    }
}

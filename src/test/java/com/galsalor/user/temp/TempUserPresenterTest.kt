/*
 * Checks how the backend treats an access token that belongs to a temporary user. tempToken runs
 * the temp-user presenter and waits for its token. Each test then passes that token, or a made-up
 * string, to the profile presenter, whose shared listener stores either the loaded profile or the
 * error. Loading one's own profile needs a real user and is answered with 401, while viewing
 * another user's profile is allowed. JUnit creates a new test instance for each test, so both
 * fields start empty every time.
 */
package com.galsalor.user.temp

import com.galsalor.BackendRule
import com.galsalor.idleMainLooperUntil
import com.galsalor.model.Token
import com.galsalor.model.UserProfile
import com.galsalor.user.UserProfileListener
import com.galsalor.user.UserProfilePresenter
import com.github.kittinunf.fuel.core.FuelError
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TempUserPresenterTest {

    @get:Rule
    val backend = BackendRule()

    private var mProfile: UserProfile? = null
    private var mError: FuelError? = null

    /**
     * A single listener is shared by every profile call in the test; the waits below end on
     * whichever of its two fields is set first.
     */
    private val mProfileListener = object : UserProfileListener {
        override fun onLoadUserProfileSuccess(profile: UserProfile) {
            mProfile = profile
        }

        override fun onLoadUserProfileFailure(error: FuelError) {
            mError = error
        }
    }

    private fun tempToken(): Token {
        var result: Token? = null
        TempUserPresenter(object : TempUserListener {
            override fun onGetTempUserSuccess(token: Token) {
                result = token
            }

            // A failed temp-user request throws at once, so the test reports that cause rather
            // than failing later on a null token.
            override fun onGetTempUserFailure(error: FuelError) = throw AssertionError("temp user failed", error)
        }).getTempUser()
        idleMainLooperUntil { result != null }
        return result!!
    }

    @Test
    fun tempTokenIsRefusedWhereAUserIsNeeded() {
        UserProfilePresenter(mProfileListener).getUserProfile(tempToken().access)
        idleMainLooperUntil { mError != null || mProfile != null }

        // Own-profile loading needs a real user, so the temp token is answered with an error and
        // no profile.
        assertEquals(401, mError!!.response.statusCode)
    }

    @Test
    fun tempTokenShowsOtherProfiles() {
        UserProfilePresenter(mProfileListener).getOtherProfile(tempToken().access, "u-krit")
        idleMainLooperUntil { mError != null || mProfile != null }

        assertEquals("Krit", mProfile!!.name)
        // The profile is shown to the temp viewer but is not marked as followed.
        assertEquals(false, mProfile!!.isFollowed)
    }

    @Test
    fun wrongTokenIsRefused() {
        // A string the backend never issued gets the same 401 as a temp token used where a user is
        // needed.
        UserProfilePresenter(mProfileListener).getOtherProfile("not-a-token", "u-krit")
        idleMainLooperUntil { mError != null || mProfile != null }

        assertEquals(401, mError!!.response.statusCode)
    }
}

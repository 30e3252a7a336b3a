/*
 * Checks that follow and unfollow change another user's follower count and followed flag on the
 * backend. otherProfile loads a profile through UserProfilePresenter and waits for its callback,
 * and run waits for exactly one more follow or unfollow success. Failure callbacks throw, so a
 * refused request fails the test.
 */
package com.galsalor.user.follow

import com.galsalor.BackendRule
import com.galsalor.idleMainLooperUntil
import com.galsalor.model.UserProfile
import com.galsalor.signIn
import com.galsalor.user.UserProfileListener
import com.galsalor.user.UserProfilePresenter
import com.github.kittinunf.fuel.core.FuelError
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FollowUserPresenterTest {

    @get:Rule
    val backend = BackendRule()

    /**
     * Counts successful follow and unfollow callbacks; run waits on it.
     */
    private var mDone = 0

    private val mFollowListener = object : FollowUserListener {
        override fun onFollowSuccess(profile: UserProfile) {
            mDone++
        }

        // Throwing from the failure callbacks turns a refused request into a test failure.
        override fun onFollowFailure(error: FuelError) = throw AssertionError("follow failed", error)

        override fun onUnfollowSuccess(profile: UserProfile) {
            mDone++
        }

        override fun onUnfollowFailure(error: FuelError) = throw AssertionError("unfollow failed", error)
    }

    /**
     * Returns the profile as it looks to the holder of token, including isFollowed.
     */
    private fun otherProfile(token: String, userId: String): UserProfile {
        var result: UserProfile? = null
        UserProfilePresenter(object : UserProfileListener {
            override fun onLoadUserProfileSuccess(profile: UserProfile) {
                result = profile
            }

            override fun onLoadUserProfileFailure(error: FuelError) = throw AssertionError("profile failed", error)
        }).getOtherProfile(token, userId)
        idleMainLooperUntil { result != null }
        return result!!
    }

    private fun run(call: () -> Unit) {
        // The target is computed before the call, so an answer that comes quickly is still
        // counted.
        val done = mDone + 1
        call()
        idleMainLooperUntil { mDone == done }
    }

    @Test
    fun followThenUnfollowChangesTheFollowerCount() {
        val token = signIn("facebook-token-of-nok").access
        val before = otherProfile(token, "u-ploy")

        run { FollowUserPresenter(mFollowListener).getFollowUser(token, "u-ploy") }
        // A second follow in a row; the followers are later checked to have gone up by one only.
        run { FollowUserPresenter(mFollowListener).getFollowUser(token, "u-ploy") }
        val followed = otherProfile(token, "u-ploy")
        run { FollowUserPresenter(mFollowListener).getUnfollowUser(token, "u-ploy") }
        val unfollowed = otherProfile(token, "u-ploy")

        assertEquals(false, before.isFollowed)
        // From before to followed the count grows by exactly one, and after unfollowing it returns
        // to the starting value.
        assertEquals(before.followers + 1, followed.followers)
        assertEquals(true, followed.isFollowed)
        assertEquals(before.followers, unfollowed.followers)
        assertEquals(false, unfollowed.isFollowed)
    }
}

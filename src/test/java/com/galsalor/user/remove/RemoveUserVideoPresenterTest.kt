/*
 * Checks against the test backend that only the account owning a video can remove it. The remove
 * helper builds a new presenter whose listener writes either the removed video or the error into
 * the two fields. It then idles the main looper until one of them is set, and the test reads both
 * fields afterwards. The owner's video list and summary count are read before and after, which
 * confirms the removal reached the server.
 */
package com.galsalor.user.remove

import com.galsalor.BackendRule
import com.galsalor.idleMainLooperUntil
import com.galsalor.model.Video
import com.galsalor.myVideos
import com.galsalor.signIn
import com.github.kittinunf.fuel.core.FuelError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoveUserVideoPresenterTest {

    @get:Rule
    val backend = BackendRule()

    private var mRemoved: Video? = null
    private var mError: FuelError? = null

    private fun remove(token: String, slug: String) {
        RemoveUserVideoPresenter(object : RemoveUserVideoListener {
            override fun onRemoveSuccess(video: Video) {
                mRemoved = video
            }

            override fun onRemoveFailure(error: FuelError) {
                mError = error
            }
        }).removeVideo(token, slug)
        // The presenter answers through its listener only after the main looper runs, so without
        // this wait the assertions would read empty fields.
        idleMainLooperUntil { mRemoved != null || mError != null }
    }

    @Test
    fun onlyTheOwnerRemovesAVideo() {
        val owner = signIn("seed-facebook-ploy").access
        val before = myVideos(owner).summary

        remove(signIn("seed-facebook-krit").access, "v-ploy-cover")
        assertEquals(403, mError!!.response.statusCode)

        // Cleared so the 403 from the refused attempt cannot satisfy the wait in the next remove
        // call, which would then return before the owner's request answers.
        mError = null
        remove(owner, "v-ploy-cover")
        val after = myVideos(owner)

        assertEquals("v-ploy-cover", mRemoved!!.slug)
        // The summary drops by exactly one; a summary of 5 before must read 4 after.
        assertEquals(before - 1, after.summary)
        assertFalse(after.videos.any { it.slug == "v-ploy-cover" })
    }
}

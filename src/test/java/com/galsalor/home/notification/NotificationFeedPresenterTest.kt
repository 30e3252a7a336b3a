/*
 * Exercises NotificationFeedPresenter against the in-process backend that BackendRule provides.
 * feed() builds a presenter whose listener stores either the list or the error, requests the feed
 * for a token, and spins the main looper until one of them arrives. The tests first change the
 * backend: they expire a contest, sign accounts in, follow, or upload. They then check the types,
 * ids and names of the returned entries, and their order.
 */
package com.galsalor.home.notification

import backend.Backend
import com.galsalor.BackendRule
import com.galsalor.contest.interfaces.ContestListener
import com.galsalor.follow
import com.galsalor.idleMainLooperUntil
import com.galsalor.myProfile
import com.galsalor.model.Contest
import com.galsalor.model.NotificationFeed
import com.galsalor.signIn
import com.galsalor.upload.UploadPresenter
import com.github.kittinunf.fuel.core.FuelError
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NotificationFeedPresenterTest {

    @get:Rule
    val backend = BackendRule()

    private var mFeed: ArrayList<NotificationFeed>? = null
    private var mError: FuelError? = null

    private fun feed(token: String) {
        // mFeed is cleared before each request so that the wait below only ends on the new answer.
        mFeed = null
        NotificationFeedPresenter(object : NotificationFeedPresenter.NotificationFeedListener {
            override fun onGetNotificationSuccess(notification: ArrayList<NotificationFeed>) {
                mFeed = notification
            }

            override fun onGetNotificationFailure(error: FuelError) {
                mError = error
            }
        }).getNotificationFeed(token)
        // Without this wait the listener would not have been called yet when the assertions run.
        idleMainLooperUntil { mFeed != null || mError != null }
    }

    @Test
    fun aNewFollowerIsNotifiedAndThenSeesEachUploadOnce() {
        // Setting expire to 0 ends the second seed contest, which leaves one new_contest entry in
        // the feed.
        Backend.store.contest("duet-song").expire = 0
        val token = signIn("facebook-token-of-nok").access
        val followerToken = signIn("facebook-token-of-dao").access
        val me = myProfile(token)
        val follower = myProfile(followerToken)
        feed(token)
        // the seed's open contest, released ten days ago
        assertEquals(listOf("new_contest"), mFeed!!.map { it.type })

        follow(followerToken, me.id)
        feed(token)

        assertEquals(listOf("new_follower", "new_contest"), mFeed!!.map { it.type })
        // For a new_follower entry, uniqId holds the follower's id and data.contestName holds the
        // follower's name.
        assertEquals(follower.id, mFeed!![0].uniqId)
        assertEquals(follower.name, mFeed!![0].data.contestName)

        // each upload of the followed user shows once in the follower's feed, with its contest or hashtag
        val clip = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(100)) }
        var uploads = 0
        // Each successful registration counts one upload. A failure fails the test at once instead
        // of leaving the wait spinning.
        val uploader = UploadPresenter(object : ContestListener {
            override fun onContestLoadSuccess(contest: Contest) {
                uploads++
            }

            override fun onContestLoadFailure(error: FuelError) = throw AssertionError("upload failed", error)
        })
        // One upload goes into the summer-song contest and one cover is tagged dance; the same
        // temporary file is passed for every file argument.
        uploader.registerContest("summer-song", clip, clip, clip, token, "contest", "", "")
        idleMainLooperUntil { uploads == 1 }
        uploader.registerCover(clip, clip, clip, token, "dance", "", "")
        idleMainLooperUntil { uploads == 2 }
        feed(followerToken)
        // The names are sorted because only which entries appear is checked here, not their order.
        assertEquals(listOf("#dance", "Summer Song Contest"),
                mFeed!!.filter { it.type == "new_video" }.map { it.data.contestName!! }.sorted())
    }

    @Test
    fun theVideosOfAFollowedUserAreNotifiedNewestFirst() {
        // in the seed Krit follows Ploy; of the open contests only summer-song
        Backend.store.contest("duet-song").expire = 0
        feed(signIn("seed-facebook-krit").access)

        // Newest first: the two video entries come before the older contest entry.
        assertEquals(listOf("new_video", "new_video", "new_contest"), mFeed!!.map { it.type })
        assertEquals(listOf("v-ploy-summer", "v-ploy-cover", "summer-song"), mFeed!!.map { it.uniqId })
        assertEquals("Summer Song Contest", mFeed!![0].data.contestName)
    }

    @Test
    fun signedOutIsRefused() {
        // An empty token is answered with 401 instead of a feed.
        feed("")

        assertEquals(401, mError!!.response.statusCode)
    }
}

/*
 * Tests blocking a user end to end against the backend that BackendRule provides. It signs one
 * account in and sees u-ploy's videos in that account's recommended feed. It then confirms the
 * block dialog, checks that the feed drops only u-ploy, that the block list holds just u-ploy, and
 * that unblocking brings the videos back. Each step reports through a listener that flips a local
 * variable, and idleMainLooperUntil waits on that variable so the next check runs only after the
 * result has arrived.
 */
package com.galsalor.block

import android.app.Activity
import android.widget.Button
import com.galsalor.BackendRule
import com.galsalor.R
import com.galsalor.idleMainLooperUntil
import com.galsalor.model.User
import com.galsalor.model.UserProfile
import com.galsalor.recommendedVideos
import com.galsalor.signIn
import com.galsalor.user.unblock.UnblockUserPresenter
import com.github.kittinunf.fuel.core.FuelError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BlockDialogTest {

    @get:Rule
    val backend = BackendRule()

    /**
     * The user id of each recommended video for this token, so a check reads as "does this user
     * still have videos in the feed".
     */
    private fun feedUsers(token: String) = recommendedVideos(token).map { it.user.id }

    @Test
    fun aBlockedUsersVideosLeaveTheFeedUntilUnblocked() {
        val token = signIn("facebook-token-of-nok").access
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var blocked = false
        // This precondition matters: without it, the later assertFalse could pass for a user who
        // was never in the feed.
        assertTrue("u-ploy" in feedUsers(token))

        BlockDialog(activity, 2, "u-ploy", token, "v-ploy-summer", object : BlockClickListener {
            override fun onBlockClick() {
                blocked = true
            }
        }).showDialog()
        // getLatestDialog is the dialog that showDialog just opened, so the click goes to that
        // dialog's confirm button.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonConfirmBlock).performClick()
        // Only onBlockClick sets blocked, so the feed is read again only after the block has been
        // reported.
        idleMainLooperUntil { blocked }

        assertFalse("u-ploy" in feedUsers(token))
        // u-krit is still there, which shows the block removes one user's videos and not the whole
        // feed.
        assertTrue("u-krit" in feedUsers(token))

        var blockList: ArrayList<User>? = null
        UnblockUserPresenter().getBlocklist(object : UnblockUserPresenter.BlocklistListener {
            override fun getBlocklistSuccess(users: ArrayList<User>) {
                blockList = users
            }

            // The failure callbacks throw, so a backend error fails the test with its cause
            // instead of leaving blockList null.
            override fun getBlocklistFailure(error: FuelError) = throw AssertionError("block list failed", error)
        }, token)
        idleMainLooperUntil { blockList != null }
        // Exactly one entry, and it is the blocked user.
        assertEquals(listOf("u-ploy"), blockList!!.map { it.id })

        var unblocked = false
        UnblockUserPresenter().unblockUser(object : UnblockUserPresenter.UnblockUserListener {
            override fun getUnblockUserSuccess(profile: UserProfile) {
                unblocked = true
            }

            override fun getUnblockUserFailure(error: FuelError) = throw AssertionError("unblock failed", error)
        }, token, "u-ploy")
        idleMainLooperUntil { unblocked }

        // After the unblock succeeds, the same feed call lists u-ploy again.
        assertTrue("u-ploy" in feedUsers(token))
    }
}

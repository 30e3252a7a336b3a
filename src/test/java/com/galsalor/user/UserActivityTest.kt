/*
 * Robolectric tests of the user profile screen, the edit screen, blocking, the block list, the
 * video grid adapter and the options menu, run against the backend that BackendRule provides. Most
 * tests first sign in through signInAs, which writes the token and owner id into UserLoginManager.
 * They then build activities with Robolectric and wait on the main looper with idleMainLooperUntil
 * until views show the backend's answers. View lookups go through shown, which takes whatever
 * fragment R.id.container holds at that moment, so later lookups follow fragment swaps.
 * answersAfterTheScreensAreGoneAreDropped and aWebsiteNoAppOpensIsTappedWithoutACrash assert
 * nothing and pass as long as nothing throws.
 */
package com.galsalor.user

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.Backend
import backend.Block
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.galsalor.BackendRule
import com.galsalor.MainActivity
import com.galsalor.R
import com.galsalor.idleMainLooperUntil
import com.galsalor.login.LoginPopup
import com.galsalor.login.UserLoginManager
import com.galsalor.model.UserProfile
import com.galsalor.myProfile
import com.galsalor.myVideos
import com.galsalor.signIn
import com.galsalor.user.unblock.BlocklistFragment
import com.galsalor.user.update.EditProfileActivity
import com.galsalor.user.video.UserVideoAdapter
import com.galsalor.user.video.VideoItemListener
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UserActivityTest {

    /**
     * Being a JUnit rule, it wraps every test; some tests also read or change the backend's data
     * directly through Backend.store.
     */
    @get:Rule
    val backend = BackendRule()

    private val mApp = RuntimeEnvironment.getApplication()
    /**
     * One instance serves the whole test, and optionRowsOpenTheirPagesAndLogoutSignsOut reads it
     * back after the app has signed out.
     */
    private val mManager = UserLoginManager(mApp)

    /** Signs in as the sign-in screens do; the user's id. */
    private fun signInAs(facebookToken: String): String {
        val token = signIn(facebookToken)
        mManager.isLogin = true
        mManager.accessToken = token.access
        // The owner id is read from the profile that the backend returns for the new token, so it
        // matches the id the backend gave the account, even on a first sign-in.
        mManager.ownerUserId = myProfile(token.access).id
        return mManager.ownerUserId
    }

    /** UserActivity as its callers open it (and turned, if rotated), once the user's name and videos have come. */
    private fun profile(userId: String, videos: Int = 1, rotated: Boolean = false): UserActivity {
        // setup takes the activity through create, start and resume, and recreate then rebuilds it
        // as a rotation would, so get returns the recreated instance.
        val activity = Robolectric.buildActivity(UserActivity::class.java, UserActivity.newIntent(mApp, userId)).setup()
                .apply { if (rotated) recreate() }.get()
        // The elvis binds tighter than >=, so a missing adapter counts as 0 items; with videos = 0
        // only the name has to be filled.
        idleMainLooperUntil { shown(activity).text(R.id.textUsername).isNotEmpty() && grid(activity).adapter?.itemCount ?: 0 >= videos }
        return activity
    }

    /**
     * Both !! make a call throw if the container has no fragment yet or its view is not created.
     */
    private fun shown(activity: FragmentActivity) = activity.supportFragmentManager.findFragmentById(R.id.container)!!.view!!

    /**
     * The grid is looked up inside the current fragment, so after a swap it is the new fragment's
     * grid.
     */
    private fun grid(activity: FragmentActivity) = shown(activity).findViewById<RecyclerView>(R.id.recyclerView)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Only VISIBLE counts: INVISIBLE and GONE both give false, and parents' visibility is not
     * looked at.
     */
    private fun View.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun followAndUnfollowChangeTheFollowers() {
        signInAs("facebook-token-of-dao")
        val view = shown(profile("u-ploy"))
        // In the backend's data u-ploy starts with one follower.
        assertEquals("1", view.text(R.id.textUserFollowers))

        // The count changes only once the backend answers, so each click is followed by a wait on
        // the text.
        view.click(R.id.buttonFollow)
        idleMainLooperUntil { view.text(R.id.textUserFollowers) == "2" }
        assertTrue(view.shows(R.id.buttonUnfollow))
        view.click(R.id.buttonUnfollow)
        idleMainLooperUntil { view.text(R.id.textUserFollowers) == "1" }
        assertTrue(view.shows(R.id.buttonFollow))
        // A freshly opened screen reads the count from the backend again, so this checks that the
        // unfollow was stored and not only drawn.
        assertEquals("1", shown(profile("u-ploy")).text(R.id.textUserFollowers))
    }

    @Test
    fun signedOutProfileIsReadAsATempUserAndFollowAsksToSignIn() {
        // Nobody is signed in here; videos = 2 waits until both of u-ploy's videos are in the
        // grid.
        val activity = profile("u-ploy", videos = 2)
        shown(activity).click(R.id.buttonFollow)
        // The popup is added through a fragment transaction, which must run before
        // findFragmentByTag can see it.
        activity.supportFragmentManager.executePendingTransactions()

        val popup = activity.supportFragmentManager.findFragmentByTag("popup_login") as LoginPopup
        // The popup's message is formatted with the profile's display name.
        assertEquals(mApp.getString(R.string.msg_login_follow, "Ploy"), popup.view!!.text(R.id.textPopupRandom))
    }

    /** Picks a new avatar on the edit screen. */
    private fun pickAvatar(edit: FragmentActivity) {
        shown(edit).click(R.id.imageChangeAvatar)
        // The avatar tap starts an activity for a result; its intent is the one receiveResult must
        // answer.
        val pick = shadowOf(edit).nextStartedActivityForResult
        val picture = Uri.parse("content://media/external/images/media/1")
        // Registering a stream for the URI lets the app read the stub image file through the
        // content resolver.
        shadowOf(mApp.contentResolver).registerInputStream(picture, File("stubs/backend/images/avatar-red.png").inputStream())
        // Answers the picker with RESULT_OK and the picture's URI as the result's data.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture))
    }

    @Test
    fun editedProfileIsUploadedThenShown() {
        val id = signInAs("facebook-token-of-dao")
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java,
                EditProfileActivity.newIntent(mApp, myProfile(mManager.accessToken))).setup().get()
        val view = shown(edit)
        view.findViewById<EditText>(R.id.editUserName).setText("Dao")
        view.findViewById<EditText>(R.id.editUserDescription).setText("Drums")
        view.findViewById<EditText>(R.id.editUserWebsite).setText("https://www.dao.com")
        pickAvatar(edit)
        view.click(R.id.saveEditUserData)
        // The screen finishes only after the save has gone through.
        idleMainLooperUntil { edit.isFinishing }

        val saved = myProfile(mManager.accessToken)
        // The avatar path sits under uploads/<id>/, showing that the picked image was uploaded for
        // the signed-in user.
        assertTrue(saved.pictureUrl.startsWith("uploads/$id/"))
        // The login manager's stored avatar URL matches the saved one.
        assertEquals(saved.pictureUrl, mManager.avatarUrl)
        // videos = 0, so the reopened profile waits only for the name.
        val profile = shown(profile(id, videos = 0))
        assertEquals(listOf("Dao", "Drums", "https://www.dao.com"),
                listOf(R.id.textUsername, R.id.textDescription, R.id.textWebsite).map { profile.text(it) })
    }

    @Test
    fun failedSaveShowsItsMessage() {
        signInAs("facebook-token-of-dao")
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java,
                EditProfileActivity.newIntent(mApp, myProfile(mManager.accessToken))).setup().get()
        // Every request made from here on carries a token the backend refuses.
        mManager.accessToken = "expired"
        // an empty name sends nothing, and the loading dialog goes at once
        shown(edit).findViewById<EditText>(R.id.editUserName).setText("")
        shown(edit).click(R.id.saveEditUserData)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // the profile update refused, then the avatar upload
        shown(edit).findViewById<EditText>(R.id.editUserName).setText("Dao")
        // In the first pass no avatar is picked; in the second, pickAvatar adds one before saving.
        for (avatar in listOf(false, true)) {
            if (avatar) pickAvatar(edit)
            shown(edit).click(R.id.saveEditUserData)
            // The message is read only after the loading dialog has closed on the failure.
            idleMainLooperUntil { !ShadowDialog.getLatestDialog().isShowing }
            // The snackbar is searched for from the window's decor view, not from the fragment's
            // view.
            assertEquals(mApp.getString(R.string.msg_failure_loading), edit.window.decorView.text(R.id.snackbar_text))
        }
        // Failed saves leave the edit screen open.
        assertFalse(edit.isFinishing)
    }

    @Test
    fun editModeRemovesTheOwnVideoTapped() {
        // Signed in as the profile's owner, so the edit mode and the remove buttons are offered.
        val activity = profile(signInAs("seed-facebook-ploy"), videos = 2)
        shown(activity).click(R.id.textEdit)
        // The remove buttons show only once edit mode has rebound the rows.
        idleMainLooperUntil { grid(activity).getChildAt(0)?.shows(R.id.btnRemoveVideo) == true }

        // the second remove taps the row that moved up into the first place
        for (left in 1 downTo 0) {
            val row = grid(activity).getChildAt(0)
            row.click(R.id.btnRemoveVideo)
            // The confirm dialog names the video of the tapped row.
            assertEquals(row.text(R.id.videoName), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textVideoName).text.toString())
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.textConfirmRemove).performClick()
            // The count drops only after the backend has deleted the video.
            idleMainLooperUntil { grid(activity).adapter!!.itemCount == left }
            // The clip total follows the count that is left: "1" after the first removal, "0"
            // after the second.
            assertEquals(mApp.getString(R.string.msg_profile_total_clip, "$left"), shown(activity).text(R.id.textClip))
        }
        // Checking the store shows that both removals reached the backend, not only the grid.
        assertTrue(Backend.store.videos.none { it.user == "u-ploy" })
    }

    /** Another user's profile, blocked through its menu's block and the block dialog. */
    private fun blockFromProfile(userId: String = "u-ploy", videos: Int = 2, rotated: Boolean = false): UserActivity {
        signInAs("facebook-token-of-dao")
        val activity = profile(userId, videos, rotated)
        // The menu item opens a dialog whose block row opens a confirm dialog; each is the latest
        // dialog at the moment it is clicked.
        shadowOf(activity).clickMenuItem(R.id.menu_more)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.menu_block_user).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonConfirmBlock).performClick()
        idleMainLooperUntil { shown(activity).shows(R.id.layoutBlock) }
        return activity
    }

    @Test
    fun blockShowsTheBlockedLayoutAndItsUnblockButtonUndoesIt() {
        val activity = blockFromProfile()
        val view = shown(activity)
        // While blocked, the grid is hidden and the clip total reads 0.
        assertFalse(view.shows(R.id.recyclerView))
        assertEquals(mApp.getString(R.string.msg_profile_total_clip, "0"), view.text(R.id.textClip))

        // While blocked, the more menu with the block entry is hidden.
        assertFalse(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_more).isVisible)

        view.click(R.id.buttonUnblock)
        // Unblocking brings back both videos as well as the normal layout.
        idleMainLooperUntil { !view.shows(R.id.layoutBlock) && grid(activity).adapter!!.itemCount == 2 }
        assertFalse(view.shows(R.id.buttonUnblock))
        // the same screen offers the block again
        assertTrue(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_more).isVisible)
    }

    @Test
    fun blockingAUserWithNoVideosShowsTheBlockedLayout() {
        // A first sign-in with this token creates a user with no videos, hence videos = 0 below.
        val userId = myProfile(signIn("facebook-token-of-nok").access).id
        assertFalse(shown(blockFromProfile(userId, videos = 0)).shows(R.id.buttonFollow))
    }

    @Test
    fun blockAfterARotationActsOnTheProfileShown() {
        // The block made after recreate empties the grid of the recreated activity.
        assertEquals(0, grid(blockFromProfile(rotated = true)).adapter!!.itemCount)
    }

    @Test
    fun blockListShowsTheBlockedUsersAndUnblocks() {
        blockFromProfile()
        // A second block is written straight into the store, so the list has two rows without a
        // second trip through the app.
        Backend.store.blocks.add(Block(mManager.ownerUserId, "u-krit", null))
        val options = Robolectric.buildActivity(BaseOptionActivity::class.java,
                BaseOptionActivity.newIntent(mApp, BaseOptionActivity.OPTION_BLOCKLIST_USER)).setup().get()
        val list = options.findViewById<RecyclerView>(R.id.recyclerView)
        // childCount > 1 waits until both rows are laid out.
        idleMainLooperUntil { list.childCount > 1 }
        assertEquals(listOf("Ploy", "Krit"), (0 until list.childCount).map { list.getChildAt(it).text(R.id.textProfile) })

        // both rows' unblock, tapped before the first answer comes
        list.getChildAt(0).click(R.id.buttonUnblock)
        list.getChildAt(1).click(R.id.buttonUnblock)
        // The no-blocklist layout shows only once both unblocks are done and the list is empty.
        idleMainLooperUntil { shown(options).shows(R.id.layoutNoBlocklist) }
        assertFalse(list.isShown)
    }

    @Test
    fun answersAfterTheScreensAreGoneAreDropped() {
        // Both screens are destroyed before any callback below is invoked.
        val profile = Robolectric.buildActivity(UserActivity::class.java, UserActivity.newIntent(mApp, "u-ploy")).setup()
        val options = Robolectric.buildActivity(BaseOptionActivity::class.java,
                BaseOptionActivity.newIntent(mApp, BaseOptionActivity.OPTION_BLOCKLIST_USER)).setup()
        // The fragments are kept past their activities' destruction so that their callbacks can be
        // called afterwards.
        val user = profile.get().supportFragmentManager.findFragmentById(R.id.container) as UserFragment
        val blocklist = options.get().supportFragmentManager.findFragmentById(R.id.container) as BlocklistFragment
        profile.pause().stop().destroy()
        options.pause().stop().destroy()

        val error = FuelError(Exception("offline"), Response(-1, ByteArray(0)))
        // Each callback lands on a fragment whose screen is gone; the test passes if none of them
        // throws.
        user.onLoadUserVideoFailure(error)
        blocklist.getBlocklistFailure(error)
        blocklist.getUnblockUserFailure(error)
        blocklist.getUnblockUserSuccess(UserProfile("u-ploy", "Ploy", "", "", 0, 0, "", "", 0, 0, false, ""))
    }

    @Test
    fun aWebsiteNoAppOpensIsTappedWithoutACrash() {
        // A link with no scheme.
        Backend.store.account("u-ploy").urlLink = "www.ploy.com"
        // With checkActivities(true), Robolectric throws from startActivity when no activity
        // resolves the intent, so the tap has to deal with that case.
        shadowOf(mApp).checkActivities(true)
        shown(profile("u-ploy")).click(R.id.textWebsite)
    }

    @Test
    fun videoRowsRebindTheirPlayButtonAndOpenTheVideoTapped() {
        // This account's first video, whose play button is expected to start disabled.
        val processing = myVideos(signIn("seed-facebook-nam").access).videos[0]
        val ploy = myVideos(signIn("seed-facebook-ploy").access).videos
        // A video entered in a contest; its row shows the contest's title.
        val summer = ploy.first { it.contest != null }
        val items = arrayListOf(processing, ploy[0], ploy[1])
        val opened = ArrayList<Int>()
        // The listener records the positions that are opened and ignores removals.
        val adapter = UserVideoAdapter(items, object : VideoItemListener {
            override fun onClick(position: Int) {
                opened.add(position)
            }

            override fun onRemoveVideo(position: Int) = Unit
        }, UserVideoAdapter.recyclerViewDefaultType)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With no item animator, changes and removals are laid out at once, so childCount updates
        // without waiting for animations.
        val grid = RecyclerView(activity).apply { layoutManager = GridLayoutManager(activity, 3); itemAnimator = null }
        grid.adapter = adapter
        activity.setContentView(grid)
        // With three columns, all three rows are laid out on one line.
        idleMainLooperUntil { grid.childCount == 3 }
        assertFalse(grid.getChildAt(0).findViewById<View>(R.id.btnPlay).isEnabled)

        // the processing row's holder shows a published video, then the first row goes
        items[0] = summer
        // notifyItemChanged rebinds the same row's holder with the published video, which must
        // enable play again.
        adapter.notifyItemChanged(0)
        idleMainLooperUntil { grid.getChildAt(0).text(R.id.videoName) == summer.contest!!.title }
        assertTrue(grid.getChildAt(0).findViewById<View>(R.id.btnPlay).isEnabled)
        // deleteItem drops the first item, so the former second row moves to position 0.
        adapter.deleteItem(0)
        idleMainLooperUntil { grid.childCount == 2 }
        grid.getChildAt(0).click(R.id.btnPlay)
        // The tap reports the row's current position, 0, not the 1 it had when it was bound.
        assertEquals(listOf(0), opened)
    }

    @Test
    fun backFromTheOptionsShowsTheProfileMenuThenCloses() {
        // The owner's own profile, which shows the settings menu.
        val activity = profile(signInAs("seed-facebook-krit"))
        // Each step runs pending transactions and idles the looper so that the options fragment is
        // fully shown before back is pressed.
        shadowOf(activity).clickMenuItem(R.id.menu_setting)
        activity.supportFragmentManager.executePendingTransactions()
        shadowOf(Looper.getMainLooper()).idle()
        activity.onBackPressed()
        activity.supportFragmentManager.executePendingTransactions()
        shadowOf(Looper.getMainLooper()).idle()
        // Back from the options restores the profile's settings item.
        assertTrue(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_setting).isVisible)

        // With no options left to pop, a second back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun optionRowsOpenTheirPagesAndLogoutSignsOut() {
        val activity = profile(signInAs("seed-facebook-krit"))
        // A Facebook token is set so that logout has one to clear.
        LoginManager.getInstance().currentAccessToken = AccessToken("seed-facebook-krit")
        shadowOf(activity).clickMenuItem(R.id.menu_setting)
        activity.supportFragmentManager.executePendingTransactions()
        val options = shown(activity)
        val started = shadowOf(activity)

        // Each row should start BaseOptionActivity with its page in BUNDLE_OPTION_PAGE;
        // nextStartedActivity hands back the started intents in the order they were started.
        for ((row, page) in listOf(R.id.buttonVerify to BaseOptionActivity.OPTION_VERIFY_ACCOUNT,
                R.id.buttonRedeem to BaseOptionActivity.OPTION_REDEEM_SHAKES,
                R.id.buttonHistory to BaseOptionActivity.OPTION_REDEEM_HISTORY,
                R.id.buttonBlockUser to BaseOptionActivity.OPTION_BLOCKLIST_USER)) {
            options.click(row)
            val intent = started.nextStartedActivity
            assertEquals(BaseOptionActivity::class.java.name, intent.component!!.className)
            // getIntExtra gives 0 when the extra is missing.
            assertEquals(page, intent.getIntExtra(BaseOptionActivity.BUNDLE_OPTION_PAGE, 0))
        }

        // Logout restarts MainActivity in a new, cleared task and clears both the login manager
        // and the Facebook token.
        options.click(R.id.buttonLogout)
        val restart = started.nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
        assertFalse(mManager.isLogin)
        assertEquals("", mManager.accessToken)
        assertNull(LoginManager.getInstance().currentAccessToken)
    }
}

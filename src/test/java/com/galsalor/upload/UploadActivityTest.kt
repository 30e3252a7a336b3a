/*
 * Exercises UploadActivity against BackendRule's backend: the hashtag chips and the
 * AddHashtagActivity that fills them, the adapters' recycled rows, and uploads that succeed, fail
 * at the backend or fail at compression. The @Before method writes a fake recording and teaser
 * into the cache and gives the shadow metadata retriever a frame for the recording. It also resets
 * UploadFragment's static chip lists. signInUser stores a backend-issued token and profile id in
 * UserLoginManager so uploads go out as that user, and myVideos reads back what was stored. Chip
 * edits go through addHashtag, which opens the hashtag screen from a chip tap, runs a choice there
 * and then pauses and resumes the upload screen.
 */
package com.galsalor.upload

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.galsalor.BackendRule
import com.galsalor.R
import com.galsalor.base.MainApplication
import com.galsalor.camera.CameraActivity
import com.galsalor.hashtag.HashtagActivity
import com.galsalor.idleMainLooperUntil
import com.galsalor.login.UserLoginManager
import com.galsalor.model.Contest
import com.galsalor.model.Hashtags
import com.galsalor.myProfile
import com.galsalor.myVideos
import com.galsalor.signIn
import com.galsalor.upload.hashtag.AddHashtagActivity
import com.galsalor.upload.hashtag.AddHashtagAdapter
import com.galsalor.upload.hashtag.HashtagsChipAdapter
import com.galsalor.user.UserActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UploadActivityTest {

    @get:Rule
    val backend = BackendRule()

    private val mApp = RuntimeEnvironment.getApplication()
    /**
     * Later tests match uploaded paths against these names. An upload sent as it is ends in
     * rec.mp4 and 6s_rec.mp4; a compressed one ends in ss_rec.mp4 and MP4_rec.mp4.
     */
    private val mVideo = File(mApp.cacheDir, "rec.mp4")
    private val mTeaser = File(mApp.cacheDir, "6s_rec.mp4")

    /**
     * Builds a Contest from a slug alone, with every other argument fixed; the slug is what the
     * upload assertions read back.
     */
    private fun contest(slug: String) = Contest(slug, slug, false, null, null, null, "0", null, null)

    @Before
    fun recordedClip() {
        // The recording is 3000 bytes and the teaser 600, so the 1000-byte upload limit set by the
        // compression tests lies between them.
        mVideo.writeBytes(ByteArray(3000) { it.toByte() })
        mTeaser.writeBytes(ByteArray(600) { it.toByte() })
        // Registers a 72×128 bitmap at time 1000 for the recording, so a frame request for that
        // file at that time returns a bitmap under Robolectric.
        ShadowMediaMetadataRetriever.addFrame(mVideo.path, 1000, Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888))
        // the chips of the last upload screen, which the app keeps until that screen is destroyed
        UploadFragment.hashtagsList = ArrayList()
        UploadFragment.slugList = ArrayList()
    }

    private fun signInUser(): String {
        // Signs in with that token and copies the result into UserLoginManager, giving the screens
        // a signed-in user with a real profile id.
        val token = signIn("facebook-token-of-dao").access
        UserLoginManager(mApp).apply {
            isLogin = true
            accessToken = token
            ownerUserId = myProfile(token).id
        }
        return token
    }

    private fun start(intent: Intent) = Robolectric.buildActivity(UploadActivity::class.java, intent).setup()

    /**
     * Collects the text of every visible TextView under a view, depth first; a hidden parent hides
     * its whole subtree. This finds chip labels and failure messages on screen.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun chips(upload: Activity): RecyclerView {
        val list = upload.findViewById<RecyclerView>(R.id.recyclerViewHashtagList)
        // Idles the main looper so pending adapter changes are laid out before the children are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        return list
    }

    private fun chipTexts(upload: Activity) = chips(upload).let { list -> (0 until list.childCount).flatMap { texts(list.getChildAt(it)) } }

    /** Taps the chip, lets the hashtag screen it opens do [choose], and comes back. */
    private fun addHashtag(controller: ActivityController<UploadActivity>, position: Int, choose: (AddHashtagActivity, RecyclerView) -> Unit) {
        // The chip tap starts AddHashtagActivity; the test builds that activity itself from the
        // started intent.
        chips(controller.get()).getChildAt(position).performClick()
        val add = Robolectric.buildActivity(AddHashtagActivity::class.java, shadowOf(controller.get()).nextStartedActivity).setup().get()
        val list = add.findViewById<RecyclerView>(R.id.recyclerViewHashtag)
        // Waits for the hashtag list to load before choose runs.
        idleMainLooperUntil { (list.adapter?.itemCount ?: 0) > 0 }
        choose(add, list)
        // Every choice, including pressing back, must finish the hashtag screen.
        assertTrue(add.isFinishing)
        // No activity result is handed back here; pausing and resuming the upload screen makes its
        // chips reflect the choice.
        controller.pause().resume()
    }

    private fun type(add: AddHashtagActivity, list: RecyclerView, text: String, found: Int) {
        add.findViewById<EditText>(R.id.edittextAddNewHashtag).setText(text)
        // Waits until both the adapter and the laid-out rows hold the expected count, so
        // getChildAt(0) afterwards is the first match; found is 0 when nothing matches.
        idleMainLooperUntil { list.adapter?.itemCount == found && list.childCount == found }
    }

    @Test
    fun aChipTakesAPopularOrTypedHashtagRefusesOneInUseAndItsIconClearsIt() {
        signInUser()
        val controller = start(UploadActivity.newIntent(mApp, contest("summer-song"), mVideo.path, mTeaser.path))
        val contestTag = mApp.getString(R.string.hastag_contest)
        val add = mApp.getString(R.string.msg_add_hashtag)
        // A new contest upload starts with the contest's fixed tag and the add chip.
        assertEquals(listOf(contestTag, add), chipTexts(controller.get()))

        // "fu" matches one listed hashtag, and picking it inserts #funny before the add chip.
        addHashtag(controller, 1) { screen, list ->
            type(screen, list, "fu", 1)
            list.getChildAt(0).performClick()
        }
        assertEquals(listOf(contestTag, "#funny", add), chipTexts(controller.get()))

        addHashtag(controller, 2) { screen, list ->
            type(screen, list, "funny", 1)
            list.getChildAt(0).performClick()
        }
        // Choosing #funny a second time is refused with this toast, and the chips stay as they
        // were.
        assertEquals("คุณได้ใช้ hashtag “#funny” นี้ไปแล้ว", ShadowToast.getTextOfLatestToast())
        // a cleared field leaves no typed hashtag for the label to take
        addHashtag(controller, 2) { screen, list ->
            type(screen, list, "myband", 0)
            screen.findViewById<EditText>(R.id.edittextAddNewHashtag).setText("")
            screen.findViewById<View>(R.id.textShowHashtag).performClick()
            screen.onBackPressed()
        }
        assertEquals(listOf(contestTag, "#funny", add), chipTexts(controller.get()))
        // With the typed text kept, tapping the label adds #myband even though no listed hashtag
        // matched.
        addHashtag(controller, 2) { screen, list ->
            type(screen, list, "myband", 0)
            screen.findViewById<View>(R.id.textShowHashtag).performClick()
        }
        assertEquals(listOf(contestTag, "#funny", "#myband", add), chipTexts(controller.get()))

        // Chip 1 is #funny; its remove icon drops it, and the chips after it move up.
        chips(controller.get()).getChildAt(1).findViewById<View>(R.id.removeHashtag).performClick()
        assertEquals(listOf(contestTag, "#myband", add), chipTexts(controller.get()))
    }

    @Test
    fun aRecycledRowShowsOnlyWhatItsOwnItemHas() {
        // a hashtag row that had no description, bound again for one that has
        val tags = listOf("", "Songs with a beat").mapTo(ArrayList()) {
            Gson().fromJson("""{"id":"h-rock","hashtag":"#rock","slug":"rock","description":"$it"}""", Hashtags::class.java)
        }
        val rows = AddHashtagAdapter(AddHashtagActivity(), tags)
        val row = rows.onCreateViewHolder(FrameLayout(mApp), 0)
        rows.onBindViewHolder(row, 0)
        rows.onBindViewHolder(row, 1)
        // Measuring with unspecified specs gives the description its natural height, which must be
        // above zero once text is bound.
        row.itemView.measure(0, 0)
        assertTrue(row.itemView.findViewById<View>(R.id.textHashtagDescription).measuredHeight > 0)

        // a chip that showed a hashtag, bound again for the contest's fixed tag
        val chips = HashtagsChipAdapter(arrayListOf("#rock", mApp.getString(R.string.hastag_contest)), UploadFragment())
        val chip = chips.onCreateViewHolder(FrameLayout(mApp), 0)
        chips.onBindViewHolder(chip, 0)
        chips.onBindViewHolder(chip, 1)
        assertEquals(View.GONE, chip.itemView.findViewById<View>(R.id.removeHashtag).visibility)
    }

    @Test
    fun aContestUploadCompressesAndRetriesAfter413ThenOpensTheProfileWithTheVideo() {
        val token = signInUser()
        val upload = start(UploadActivity.newIntent(mApp, contest("summer-song"), mVideo.path, mTeaser.path)).get()
        upload.findViewById<EditText>(R.id.textClipDescription).setText("Sing along")
        // "Sing along" is 10 characters, shown against the limit of 150.
        assertEquals("10/150", upload.findViewById<TextView>(R.id.textDescriptionCount).text.toString())

        // With the limit at 1000 bytes, the 3000-byte recording is refused with 413, and the app
        // compresses it to ss_rec.mp4 and retries. The property is cleared in finally so it does
        // not reach later tests.
        System.setProperty("backend.upload.limit", "1000")
        try {
            shadowOf(upload).clickMenuItem(R.id.menu_upload)
            idleMainLooperUntil { File(MainApplication.mAppPath, "ss_rec.mp4").exists() }
        } finally {
            System.clearProperty("backend.upload.limit")
        }
        idleMainLooperUntil { upload.isFinishing }
        assertEquals(201, shadowOf(upload).resultCode)

        // The profile started after the upload must list exactly the one new video.
        val profile = Robolectric.buildActivity(UserActivity::class.java, shadowOf(upload).nextStartedActivity).setup().get()
        val list = profile.findViewById<RecyclerView>(R.id.recyclerView)
        idleMainLooperUntil { list.adapter?.itemCount == 1 }
        val video = myVideos(token).videos.single()
        assertEquals("summer-song", video.contest!!.slug)
        assertEquals("Sing along", video.caption)
        // A contest upload with no chips added sends only the fixed contest tag.
        assertEquals(listOf(mApp.getString(R.string.hastag_contest)), video.hashtags!!.map { it.getHashtag() })
        // Both files went up compressed: ss_rec.mp4 for the recording and MP4_rec.mp4 for the
        // teaser.
        assertTrue(video.path.endsWith("ss_rec.mp4") && video.teaserPath.endsWith("MP4_rec.mp4"))
    }

    @Test
    fun anUploadToAnEndedContestShowsTheFailure() {
        val token = signInUser()
        // The backend refuses uploads to this slug, so the failure message appears and no video is
        // stored.
        val controller = start(UploadActivity.newIntent(mApp, contest("rainy-cover"), mVideo.path, mTeaser.path))
        val upload = controller.get()
        shadowOf(upload).clickMenuItem(R.id.menu_upload)
        idleMainLooperUntil { mApp.getString(R.string.msg_failure_upload) in texts(upload.window.decorView) }
        assertTrue(myVideos(token).videos.isEmpty())

        // leaving the screen then releases its player, which reports nothing more
        val player = upload.findViewById<PlayerView>(R.id.playerView).player
        var reported = false
        // The listener is added only after the failure and before the screen is destroyed;
        // toggling playWhenReady afterwards must not reach it.
        player.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) { reported = true }
        })
        controller.pause().stop().destroy()
        player.playWhenReady = true
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(reported)
    }

    @Test
    fun aTeaserThatCantBeCompressedShowsTheFailure() {
        signInUser()
        // a folder stands where the compressed teaser would be written
        File(MainApplication.mAppPath, "MP4_rec.mp4").mkdirs()
        // As in the contest upload, the 1000-byte limit sends the app to compression, where the
        // teaser's output path is a folder, so writing it fails.
        val upload = start(UploadActivity.newIntent(mApp, contest("summer-song"), mVideo.path, mTeaser.path)).get()
        System.setProperty("backend.upload.limit", "1000")
        try {
            shadowOf(upload).clickMenuItem(R.id.menu_upload)
            idleMainLooperUntil { mApp.getString(R.string.toast_this_cilp_is_failed) in texts(upload.window.decorView) }
        } finally {
            System.clearProperty("backend.upload.limit")
        }
        // The dialog must be closed once the compression failure is shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aCoverUploadGoesUnderItsHashtag() {
        val token = signInUser()
        // A cover upload passes a Hashtags instead of a Contest, so the video is stored with no
        // contest.
        val dance = Gson().fromJson("""{"id":"h-dance","hashtag":"#dance","slug":"dance","description":""}""", Hashtags::class.java)
        val controller = start(UploadActivity.newIntent(mApp, dance, mVideo.path, mTeaser.path))
        val upload = controller.get()
        // with every chip used, the last chip's icon takes its hashtag out and leaves an empty chip
        val tags = listOf("#dance", "#rock", "#jazz", "#pop")
        // Puts #rock, #jazz, #pop and #piano into chips 1 to 4; chip 0 already holds #dance.
        for ((position, tag) in (tags.drop(1) + "#piano").withIndex()) {
            addHashtag(controller, position + 1) { screen, list ->
                type(screen, list, tag.substring(1), 1)
                list.getChildAt(0).performClick()
            }
        }
        // Chip 4 holds #piano, so after removal the chips are the four tags followed by the add
        // chip.
        chips(upload).getChildAt(4).findViewById<View>(R.id.removeHashtag).performClick()
        controller.pause().resume()
        assertEquals(tags + mApp.getString(R.string.msg_add_hashtag), chipTexts(upload))
        shadowOf(upload).clickMenuItem(R.id.menu_upload)
        idleMainLooperUntil { upload.isFinishing }
        assertEquals(201, shadowOf(upload).resultCode)
        assertEquals(UserActivity::class.java.name, shadowOf(upload).nextStartedActivity.component!!.className)

        val video = myVideos(token).videos.single()
        assertNull(video.contest)
        assertEquals(tags, video.hashtags!!.map { it.getHashtag() })
        // No limit is set here, so both files go up under their recorded names.
        assertTrue(video.path.endsWith("rec.mp4") && video.teaserPath.endsWith("6s_rec.mp4"))

        // the hashtag screen, which started the camera, hands the result on to its fragment, which closes it
        val screen = Robolectric.buildActivity(HashtagActivity::class.java, HashtagActivity.newIntent(mApp, dance, 0)).setup().get()
        val camera = CameraActivity.newIntent(screen, dance)
        // The same request code, 101, is used for the start and for the delivered result, so
        // receiveResult matches this request.
        screen.startActivityForResult(camera, 101)
        shadowOf(screen).receiveResult(camera, UploadActivity.RESULT_UPLOADED, null)
        assertTrue(screen.isFinishing)
    }
}

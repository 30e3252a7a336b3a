/*
 * Drives the clip editor under Robolectric. A small file is registered with the shadow media
 * extractor and the metadata retriever, so the editor sees a 30-second clip with one video track.
 * Each test then builds the activity through EditVideoActivity.newIntent with a requested length
 * in seconds. The first test checks three things: lengths outside the accepted range raise the
 * time-limit popup, an accepted length lets the next menu item cut a highlight and start
 * UploadActivity for a result, and that result finishes the editor. The second test checks that
 * recreating the editor does not duplicate its fragments.
 */
package com.galsalor.highlight

import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.widget.TextView
import com.galsalor.R
import com.galsalor.camera.PopupClipError
import com.galsalor.model.Contest
import com.galsalor.upload.UploadActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditVideoActivityTest {

    private val mApp = RuntimeEnvironment.getApplication()

    /**
     * edit returns the started activity, while editor returns the controller, so a test can still
     * recreate or drive the lifecycle.
     */
    private fun edit(path: String, seconds: Int) = editor(path, seconds).get()

    private fun editor(path: String, seconds: Int) = Robolectric.buildActivity(EditVideoActivity::class.java,
            EditVideoActivity.newIntent(mApp, Contest("summer-song", "Summer Song Contest", false, null, null, null, "0", null, null), path, seconds))
            .setup()

    /**
     * The result is null when no fragment has the popup tag or it has no view yet, so null means
     * the editor raised no time-limit message.
     */
    private fun popupText(activity: EditVideoActivity) = activity.supportFragmentManager.findFragmentByTag("popup_time_limit")
            ?.view?.findViewById<TextView>(R.id.timeLimitText)?.text?.toString()

    @Test
    fun aClipOutOfLimitsIsToldAndNextCutsTheSpanAndOpensTheUpload() {
        // a 30 s clip: one video track whose samples the cut copies
        val clip = File(mApp.filesDir, "clip.mp4").apply { writeBytes(ByteArray(64)) }
        // Each of the 30 values 0 to 29 is repeated 100 times, giving the cut non-empty sample
        // data to copy into the highlight file.
        val samples = ByteArray(3000) { (it / 100).toByte() }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.path), MediaFormat.createVideoFormat("video/avc", 720, 1280), samples)
        // The extractor is keyed by the file path and the retriever by the file Uri, so the same
        // clip is registered under both keys for the editor to find it either way.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(mApp, Uri.fromFile(clip)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "30000")

        // Both 9 and 130 seconds are rejected, and each shows its own message string.
        assertEquals(mApp.getString(R.string.msg_time_minimum), popupText(edit(clip.path, 9)))
        assertEquals(mApp.getString(R.string.msg_time_limit), popupText(edit(clip.path, 130)))

        // A request of 30 seconds matches the clip's 30000 ms duration, so no popup is expected.
        val activity = edit(clip.path, 30)
        assertEquals(null, popupText(activity))
        shadowOf(activity).clickMenuItem(R.id.menu_next)
        val upload = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(UploadActivity::class.java.name, upload.component!!.className)
        assertEquals(clip.path, upload.getStringExtra(UploadActivity.BUNDLE_KEY_URI_VIDEO))
        val highlight = File(upload.getStringExtra(UploadActivity.BUNDLE_KEY_URI_HIGHLIGHT))
        assertTrue(highlight.name.startsWith("6s_") && highlight.length() > 0)

        // a finished upload closes the editor with its result
        shadowOf(activity).receiveResult(upload, UploadActivity.RESULT_UPLOADED, null)
        assertTrue(activity.isFinishing)
        assertEquals(201, shadowOf(activity).resultCode)
    }

    @Test
    fun aRecreatedEditorKeepsOneTrimmerAndOnePopup() {
        val clip = File(mApp.filesDir, "clip.mp4").apply { writeBytes(ByteArray(64)) }
        // Fragments restored by the framework and any added again on creation would both show up
        // here, so a count of one for each type shows that nothing was duplicated.
        val fragments = editor(clip.path, 9).recreate().get().supportFragmentManager.fragments
        assertEquals(1, fragments.count { it is HighlightVideoFragment })
        assertEquals(1, fragments.count { it is PopupClipError })
    }
}

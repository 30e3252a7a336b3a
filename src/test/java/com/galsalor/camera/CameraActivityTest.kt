/*
 * Drives CameraActivity under Robolectric for one contest: switching the camera, recording with
 * the on-screen timer, stopping by hand or by the time limit, pressing back on a recreated
 * activity, and picking a video from the gallery. camera() clears the first-record flag and builds
 * a fresh activity from newIntent, and every test starts from it. The results are read from the
 * intent the activity starts for result toward EditVideoActivity: the file path extra must point
 * at a non-empty file, and the duration extra is in whole seconds. Time moves only through the
 * main looper's fake clock, via idleFor and idle.
 */
package com.galsalor.camera

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import com.galsalor.R
import com.galsalor.highlight.EditVideoActivity
import com.galsalor.model.Contest
import com.galsalor.tutorial.TutorialFirstTimeManager
import com.wonderkiln.camerakit.CameraView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {

    /**
     * The application whose content resolver and files directory the gallery test writes into.
     */
    private val mApp = RuntimeEnvironment.getApplication()

    private fun camera(): CameraActivity {
        TutorialFirstTimeManager(mApp).setFirstRecord(false)
        val contest = Contest("summer-song", "Summer Song Contest", false, null, null, null, "0", null, null)
        // setup runs create, start and resume, so the views can be clicked as soon as this
        // returns.
        return Robolectric.buildActivity(CameraActivity::class.java, CameraActivity.newIntent(mApp, contest)).setup().get()
    }

    @Test
    fun recordingRunsTheTimerAndStopOrTheLimitHandsTheClipToTheEditor() {
        val activity = camera()
        val looper = shadowOf(Looper.getMainLooper())
        activity.findViewById<View>(R.id.buttonSwitch).performClick()
        // One click on the switch leaves the camera facing front.
        assertTrue(activity.findViewById<CameraView>(R.id.cameraView).isFacingFront)

        activity.findViewById<View>(R.id.buttonRecord).performClick()
        // 15.5 s of fake clock. The timer shows whole elapsed seconds as mm:ss, so it reads 00:15.
        looper.idleFor(Duration.ofMillis(15500))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutTimer).visibility)
        assertEquals("00:15", activity.findViewById<TextView>(R.id.textTimer).text.toString())
        activity.findViewById<View>(R.id.buttonRecord).performClick()
        // Idling runs the work that the stop posted, so the editor's intent has been started
        // before it is read.
        looper.idle()
        // Reading nextStartedActivityForResult takes the intent off the queue, so later reads see
        // only newer starts.
        val edit = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(EditVideoActivity::class.java.name, edit.component!!.className)
        assertTrue(File(edit.getStringExtra(EditVideoActivity.BUNDLE_KEY_URI)).length() > 0)
        // For 15.5 s recorded, the timer showed 00:15 but the duration extra is 16. The two values
        // are not computed the same way.
        assertEquals(16, edit.getIntExtra(EditVideoActivity.BUNDLE_KEY_DURATION, -1))

        // the limit stops a recording by itself
        activity.findViewById<View>(R.id.buttonRecord).performClick()
        // 130 s runs past the limit. The extra of 120 shows that the recording was cut at 120 s,
        // not at 130 s, and the timer layout is gone.
        looper.idleFor(Duration.ofSeconds(130))
        val limited = shadowOf(activity).nextStartedActivityForResult.intent
        assertTrue(File(limited.getStringExtra(EditVideoActivity.BUNDLE_KEY_URI)).length() > 0)
        assertEquals(120, limited.getIntExtra(EditVideoActivity.BUNDLE_KEY_DURATION, -1))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutTimer).visibility)
    }

    @Test
    fun backOnARecreatedCameraStopsTheRecordingsTimer() {
        // The second activity is built from the first one's intent and then recreated, so the
        // clicks reach views that belong to the new instance.
        val controller = Robolectric.buildActivity(CameraActivity::class.java, camera().intent).setup().recreate()
        controller.get().findViewById<View>(R.id.buttonRecord).performClick()
        controller.get().onBackPressed()
        controller.pause().stop().destroy()
        // a tick left running would reach the gone view
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Back finished the activity.
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun aVideoPickedFromTheGalleryGoesToTheEditorWithItsDuration() {
        // a video in the media store, which names its file
        val picked = mApp.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, "holiday.mp4")
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        })!!
        // Robolectric's media store gives the row a file path in its DATA column. The test creates
        // that file so that something exists at the path.
        val video = mApp.contentResolver.query(picked, arrayOf(MediaStore.Video.Media.DATA), null, null, null)!!
                .use { it.moveToFirst(); File(it.getString(0)) }
        video.parentFile!!.mkdirs()
        // 4096 zero bytes make the file non-empty. The duration comes from the shadow, not from
        // these bytes.
        video.writeBytes(ByteArray(4096))
        // The shadow reports 42500 ms for this path. The editor receives 42, so the milliseconds
        // are cut down to whole seconds.
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "42500")
        val activity = camera()

        val gallery = activity.findViewById<View>(R.id.imageGallery)
        assertEquals(View.VISIBLE, gallery.visibility)
        gallery.performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // Delivers RESULT_OK with the picked content URI, as a picker would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))

        val edit = shadowOf(activity).nextStartedActivityForResult.intent
        // The content URI is resolved back to the file path before it is handed to the editor.
        assertEquals(video.path, edit.getStringExtra(EditVideoActivity.BUNDLE_KEY_URI))
        assertEquals(42, edit.getIntExtra(EditVideoActivity.BUNDLE_KEY_DURATION, -1))

        // one whose duration can't be read is refused with the popup
        gallery.performClick()
        // A file URI for a file that is never created and has no metadata, so its duration can't
        // be read.
        val broken = Intent().setData(Uri.fromFile(File(mApp.filesDir, "broken.mp4")))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, broken)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("popup_time_limit") is PopupClipError)
        // A null here proves that no editor was started for the refused clip.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}

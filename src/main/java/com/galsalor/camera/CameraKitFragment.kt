/*
 * Records a video of at most two minutes with a CameraKit CameraView, or lets the user pick an mp4
 * from the device, and passes it with its length in seconds to EditVideoActivity for either a
 * contest or a hashtag read from the fragment arguments. The record button toggles between
 * startRecordingVideo and stopRecordingVideo, which share mIsRecording, mPath and the timer
 * counters. The CameraView then delivers the finished clip through onVideo. The countdown timer
 * drives the on-screen clock and also ends the recording when time runs out. An upload result from
 * the edit screen is passed to the host activity, which then finishes, and analytics events are
 * logged at each user action.
 */
package com.galsalor.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.galsalor.ImageLoader
import com.galsalor.R
import com.galsalor.analytics.BundleAnalytics
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.highlight.EditVideoActivity
import com.galsalor.model.Contest
import com.galsalor.model.Hashtags
import com.galsalor.tutorial.TutorialFirstTimeManager
import com.galsalor.upload.UploadActivity
import com.galsalor.utils.FileUtils
import com.wonderkiln.camerakit.CameraKit
import com.wonderkiln.camerakit.CameraKitError
import com.wonderkiln.camerakit.CameraKitEvent
import com.wonderkiln.camerakit.CameraKitEventListener
import com.wonderkiln.camerakit.CameraKitImage
import com.wonderkiln.camerakit.CameraKitVideo
import com.wonderkiln.camerakit.CameraView

import java.io.File
import java.util.ArrayList
import java.util.HashSet

/**
 * The fragment registers itself as the CameraView listener in onViewCreated, so finished captures
 * arrive here in onVideo.
 */
class CameraKitFragment : Fragment(), CameraKitEventListener {

    /**
     * These request codes let onActivityResult tell the gallery pick apart from the edit and
     * upload flow.
     */
    private val PICK_REQUEST_CODE = 101
    private val UPLOAD_REQUEST_CODE = 102
    /**
     * This MIME type is passed as EXTRA_MIME_TYPES to ask the picker for mp4 videos.
     */
    private val VIDEO_INTENT_TYPE = "video/mp4"

    /**
     * Only one of these two is initialised, depending on which key the arguments hold, so every
     * use is guarded by isFromContest.
     */
    private lateinit var mContest: Contest
    private lateinit var mHashtags: Hashtags
    private lateinit var mFirebaseAnalyticsManager: FirebaseAnalyticsManager
    private lateinit var mTutorialFirstTimeManager: TutorialFirstTimeManager

    private val SCREEN_NAME_RECORD = "record"
    private val SCREEN_NAME_RECORDING = "recording"
    private val EVENT_RECORD_START = "record_start"
    private val EVENT_RECORD_GALLERY = "record_gallery"
    private val EVENT_RECORD_SWITCHCAM = "record_switchcam"
    private val EVENT_RECORD_END = "recording_end"

    private var mIsRecording = false
    private var mIsOverTime = false
    /**
     * This is the output file of the current recording. It is cleared in onVideo, so the next
     * recording gets a fresh timestamped name.
     */
    private var mPath : String? = null
    /**
     * These are the clock digits shown in textTimer, and mSeconds wraps at 60 into mMinutes.
     */
    private var mSeconds : Int = 0
    private var mMinutes : Int = 0
    /**
     * This counts the elapsed whole seconds of the recording, one per tick, and is handed to the
     * edit screen as the clip length.
     */
    private var videoDuration : Int = 0

    /**
     * The timer runs 120000 ms with a 1000 ms interval, so a recording is capped at two minutes,
     * after which onFinish stops it.
     */
    private val countDownTimer = object : CountDownTimer(120000, 1000) {

        override fun onTick(millisUntilFinished: Long) {

            // The label is drawn before the counters advance, so the first tick shows 00:00.
            if (view!!.findViewById<TextView>(R.id.textTimer) != null){
                val textView = view!!.findViewById<TextView>(R.id.textTimer)
                textView.text = String.format("%02d:%02d", mMinutes, mSeconds)
            }

            mSeconds++
            videoDuration++

            if (mSeconds == 60){
                mSeconds = 0
                mMinutes++
            }
        }

        // This runs when the full two minutes have elapsed. It resets the clock and stops
        // recording the same way the stop button does.
        override fun onFinish() {
            mSeconds = 0
            mMinutes = 0
            mIsOverTime = true
            stopRecordingVideo()
        }
    }

    companion object {
        /**
         * The presence of the contest key, which isFromContest checks, selects the contest flow
         * for the whole fragment.
         */
        fun newInstance(contest: Contest?): CameraKitFragment {
            val fragment = CameraKitFragment()
            val bundle = Bundle()
            bundle.putParcelable(BUNDLE_KEY_CONTEST, contest)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Without the contest key, the fragment takes the hashtag flow everywhere.
         */
        fun newInstance(hashtags: Hashtags): CameraKitFragment {
            val fragment = CameraKitFragment()
            val bundle = Bundle()
            bundle.putParcelable(BUNDLE_KEY_HASHTAG, hashtags)
            fragment.arguments = bundle
            return fragment
        }

        const val BUNDLE_KEY_CONTEST = "camera:contest"
        const val BUNDLE_KEY_HASHTAG = "camera:hastag"

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_camera_kit, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This reads whichever argument the factory stored. It must run before any listener or
        // recording method touches mContest or mHashtags.
        if (isFromContest()){
            mContest = arguments!!.getParcelable(BUNDLE_KEY_CONTEST) as Contest
        }else{
            mHashtags = arguments!!.getParcelable(BUNDLE_KEY_HASHTAG) as Hashtags
        }

        mTutorialFirstTimeManager = TutorialFirstTimeManager(context)
        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(context!!, activity!!)
        mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_NAME_RECORD)

        // The gallery shortcut shows a thumbnail of the most recently modified video on the device
        // and is hidden when no video is found.
        if (lastFileModified() != null) {
            view.findViewById<ImageView>(R.id.imageGallery).visibility = View.VISIBLE
            ImageLoader.getInstance().loadVideoThumbnailWithCorner(lastFileModified()!!.path, view.findViewById(R.id.imageGallery))
        } else {
            view.findViewById<ImageView>(R.id.imageGallery).visibility = View.GONE
        }

        // The tap is logged with contest or hashtag details when a bundle can be built, and then
        // the video picker opens.
        view.findViewById<ImageView>(R.id.imageGallery).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {

                val bundle: Bundle?

                if (isFromContest()){
                    bundle = BundleAnalytics(context!!).setBundleUploadFlowWithContest(mContest)
                }else{
                    bundle = BundleAnalytics(context!!).setBundleUploadFlowWithHashtag(mHashtags)
                }

                if (bundle != null){
                    mFirebaseAnalyticsManager.sendLogEvent(EVENT_RECORD_GALLERY, bundle)
                }

                pickVideo()
            }
        })

        view.findViewById<CameraView>(R.id.cameraView).addCameraKitListener(this)

        // A single button toggles recording, and mIsRecording decides which way it goes.
        view.findViewById<ImageButton>(R.id.buttonRecord).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                if (mIsRecording) {
                    stopRecordingVideo()
                } else {
                    startRecordingVideo()
                }
            }
        })

        view.findViewById<ImageButton>(R.id.buttonSwitch).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {

                val bundle: Bundle?

                if (isFromContest()){
                    bundle = BundleAnalytics(context!!).setBundleUploadFlowWithContest(mContest)
                }else{
                    bundle = BundleAnalytics(context!!).setBundleUploadFlowWithHashtag(mHashtags)
                }

                if (bundle != null){
                    mFirebaseAnalyticsManager.sendLogEvent(EVENT_RECORD_SWITCHCAM, bundle)
                }

                switchCamera()
            }
        })

        // The time-limit popup is shown only while the first-record flag is set, and the flag is
        // then cleared so later visits skip it.
        if (mTutorialFirstTimeManager.isFirstRecord) {
            PopupClipError.newInstance(PopupClipError.POPUP_TIME_MAXIMUM).show(fragmentManager, "popup_time_limit")
            mTutorialFirstTimeManager.isFirstRecord = false
        }
    }

    /**
     * This is true when the contest factory built the fragment. Argument parsing, analytics and
     * the edit-screen intent all branch on it.
     */
    private fun isFromContest() = arguments!!.containsKey(BUNDLE_KEY_CONTEST)

    /**
     * Two results are handled here. A picked video (RESULT_OK on the pick request) continues to
     * the edit screen, and RESULT_UPLOADED from the edit screen is forwarded to the host activity,
     * which then finishes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_REQUEST_CODE) {
                getVideoFromStorage(data?.data)
            }
        }

        if (resultCode == UploadActivity.RESULT_UPLOADED){
            when (requestCode){
                UPLOAD_REQUEST_CODE -> {
                    activity?.setResult(UploadActivity.RESULT_UPLOADED)
                    activity?.finish()

                }
            }
        }
    }

    // Maps the current display rotation to a fixed screen orientation so it stays locked while recording
    private fun getRotation() : Int {
        var manager = context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        var display : Display = manager.defaultDisplay

        return when ((display.rotation)) {
            0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            1 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            2 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        }
    }

    private fun startRecordingVideo() {
        // The orientation is locked to the current rotation before capturing so it cannot change
        // mid-recording, and stopRecordingVideo releases the lock.
        activity?.requestedOrientation = getRotation()
        val bundle: Bundle?

        if (isFromContest()){
            bundle = BundleAnalytics(context!!).setBundleUploadFlowWithContest(mContest)
        }else{
            bundle = BundleAnalytics(context!!).setBundleUploadFlowWithHashtag(mHashtags)
        }

        if (bundle != null){
            mFirebaseAnalyticsManager.sendLogEvent(EVENT_RECORD_START, bundle)
        }

        mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_NAME_RECORDING)

        // A path left by a capture that never reached onVideo is reused. Otherwise a new
        // timestamped file is created.
        if (mPath.isNullOrEmpty()){
            mPath = getVideoFilePath()
        }

        mIsRecording = true
        view!!.findViewById<ImageButton>(R.id.buttonRecord).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.button_stop))
        // The gallery and camera-switch buttons are hidden while capturing and restored on stop.
        view!!.findViewById<ImageView>(R.id.imageGallery).visibility = View.GONE
        view!!.findViewById<ImageButton>(R.id.buttonSwitch).visibility = View.GONE
        view!!.findViewById<CameraView>(R.id.cameraView).captureVideo(File(mPath))

        view!!.findViewById<RelativeLayout>(R.id.layoutTimer).visibility = View.VISIBLE
        // The counters are reset before the timer starts, so each recording's clock and length
        // begin at zero.
        mSeconds = 0
        mMinutes = 0
        videoDuration = 0
        countDownTimer.start()

    }

    /**
     * Both the record button and the timer's onFinish call this. The clip itself arrives later in
     * onVideo, which reads videoDuration as counted by the timer.
     */
    private fun stopRecordingVideo() {
        val bundle: Bundle?

        if (isFromContest()){
            bundle = BundleAnalytics(context!!).setBundleUploadFlowWithContest(mContest)
        }else{
            bundle = BundleAnalytics(context!!).setBundleUploadFlowWithHashtag(mHashtags)
        }

        if (bundle != null){
            mFirebaseAnalyticsManager.sendLogEvent(EVENT_RECORD_END, bundle)
        }

        mIsRecording = false
        view!!.findViewById<ImageButton>(R.id.buttonRecord).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.button_record))
        view!!.findViewById<ImageView>(R.id.imageGallery).visibility = View.VISIBLE
        view!!.findViewById<ImageButton>(R.id.buttonSwitch).visibility = View.VISIBLE
        view!!.findViewById<CameraView>(R.id.cameraView).stopVideo()

        // Cancelling the timer freezes videoDuration at the seconds recorded, before onVideo reads
        // it.
        countDownTimer.cancel()
        view!!.findViewById<RelativeLayout>(R.id.layoutTimer).visibility = View.GONE

        // This releases the orientation lock set in startRecordingVideo.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /**
     * This only cancels the timer. It neither stops the camera nor resets mIsRecording or the
     * buttons.
     */
    fun backRecordingVideo() {
        countDownTimer.cancel()
    }

    /**
     * This toggles between front and back facing, and if the camera reports neither, nothing
     * changes.
     */
    private fun switchCamera() {
        if (view!!.findViewById<CameraView>(R.id.cameraView).isFacingFront) {
            view!!.findViewById<CameraView>(R.id.cameraView).setFacing(CameraKit.Constants.FACING_BACK)
        } else if (view!!.findViewById<CameraView>(R.id.cameraView).isFacingBack) {
            view!!.findViewById<CameraView>(R.id.cameraView).setFacing(CameraKit.Constants.FACING_FRONT)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Re-apply the current facing after the configuration change
        if (view!!.findViewById<CameraView>(R.id.cameraView).isFacingFront) {
            view!!.findViewById<CameraView>(R.id.cameraView).setFacing(CameraKit.Constants.FACING_FRONT)
        } else if (view!!.findViewById<CameraView>(R.id.cameraView).isFacingBack) {
            view!!.findViewById<CameraView>(R.id.cameraView).setFacing(CameraKit.Constants.FACING_BACK)
        }
    }

    /**
     * The camera preview runs only between onResume and onStop.
     */
    override fun onResume() {
        super.onResume()
        view!!.findViewById<CameraView>(R.id.cameraView).start()
    }

    override fun onStop() {
        view!!.findViewById<CameraView>(R.id.cameraView).stop()
        super.onStop()
    }

    override fun onImage(cameraKitImage: CameraKitImage?) {
    }

    /**
     * This sends the recorded file with its timer-counted length, then clears mPath so the next
     * recording creates a new file.
     */
    override fun onVideo(cameraKitVideo: CameraKitVideo?) {
        startEditVideoActivity(mPath, videoDuration)
        mPath = null
    }

    override fun onEvent(cameraKitEvent: CameraKitEvent?) {
    }

    override fun onError(cameraKitError: CameraKitError?) {
    }

    /**
     * This builds a File for every indexed video path and keeps the one with the largest
     * lastModified, or returns null when none are found. A path whose file no longer exists
     * reports 0, so any existing file wins over it.
     */
    private fun lastFileModified() : File? {
        var files = arrayListOf<File>()
        val videoFiles = allVideoFiles()

        for (path in videoFiles){
            val file = File(path)
            files.add(file)
        }

        var choice : File? = null
        var lastMod = Long.MIN_VALUE

        for (file in files){
            if (file.lastModified() > lastMod){
                choice = file
                lastMod = file.lastModified()
            }
        }
        return choice
    }

    /**
     * This queries the external video store for the DATA column, and the HashSet drops duplicate
     * paths. Any exception during the query is caught, and whatever was collected so far is
     * returned, possibly an empty list.
     */
    private fun allVideoFiles() : java.util.ArrayList<String> {
        val models = HashSet<String>()

        val projection: Array<String> = arrayOf(
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.DISPLAY_NAME)

        val cursor : Cursor? = context!!.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null,
                null, null)
        var column_index_data : Int? = null

        var absolutePathModel: String? = null
        try {
            cursor!!.moveToFirst()

            do {
                column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA)
                absolutePathModel = cursor.getString(column_index_data)
                models.add(absolutePathModel)
            } while (cursor.moveToNext())

            cursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ArrayList(models)
    }

    /**
     * The picker's result returns to onActivityResult under PICK_REQUEST_CODE.
     */
    private fun pickVideo() {
        val intent = Intent(Intent.ACTION_GET_CONTENT, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(VIDEO_INTENT_TYPE))
        startActivityForResult(intent, PICK_REQUEST_CODE)
    }

    /**
     * This resolves the picked uri to a file path, reads its duration metadata in milliseconds,
     * and converts it to whole seconds by integer division, so 45600 ms becomes 45.
     */
    private fun getVideoFromStorage(uri : Uri?) {

        try {
            val path = FileUtils.getPath(context!!, uri!!)
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(path)
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            retriever.release()

            startEditVideoActivity(path, Integer.parseInt(duration)/1000)
        } catch (e: Exception) {
            // a video whose file or duration can't be read
            PopupClipError.newInstance(PopupClipError.POPUP_VIDEO_ERROR).show(fragmentManager, "popup_time_limit")
        }
    }

    /**
     * Recordings go into a GalsaLor subfolder of the public Movies directory, which is created if
     * it does not exist.
     */
    private fun fileDirectory() : File {
        var file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "GalsaLor")

        if (!file.exists()){
            file.mkdirs()
        }
        return file
    }

    /**
     * The file is named after the current time in milliseconds, so recordings made at different
     * moments get different names.
     */
    private fun getVideoFilePath() : String {
        val time = "${System.currentTimeMillis()}.mp4"
        return fileDirectory().absolutePath + "/" + time
    }

    /**
     * This opens the edit screen with the contest or hashtag, the video path and the length in
     * seconds. Its upload result comes back under UPLOAD_REQUEST_CODE.
     */
    private fun startEditVideoActivity(videoPath : String?, videoDuration: Int) {

        val intent : Intent

        if (isFromContest()){
            intent = EditVideoActivity.newIntent(context, mContest, videoPath, videoDuration)
        }else{
            intent = EditVideoActivity.newIntent(context, mHashtags, videoPath, videoDuration)
        }

        startActivityForResult(intent, UPLOAD_REQUEST_CODE)
    }
}

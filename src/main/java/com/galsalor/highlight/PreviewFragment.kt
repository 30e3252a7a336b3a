/*
 * Shows a recorded video so the user can choose a highlight range, then trims that range and hands
 * both files to the upload screen. The factory methods put either a contest or a hashtag, plus the
 * source path and duration, into the arguments, and onViewCreated reads them back, builds the
 * highlight output path and adds the highlight player once. The menu's next item checks the
 * duration limits, logs analytics, trims using the timeline's start and end positions and starts
 * UploadActivity. isFromContest decides which of mContest or mHashtags gets set, and every later
 * use of them repeats that check.
 */
package com.galsalor.highlight

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.galsalor.R
import com.galsalor.analytics.BundleAnalytics
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.base.MainApplication
import com.galsalor.camera.PopupClipError
import com.galsalor.model.Contest
import com.galsalor.model.Hashtags
import com.galsalor.trimvideo.VideoTrimmerView
import com.galsalor.trimvideo.utils.TrimVideoUtil
import com.galsalor.upload.UploadActivity

import java.io.File

/**
 * This fragment is a preview fragment before uploading video.
 */

class PreviewFragment : Fragment() {
    private lateinit var mContest: Contest
    private lateinit var mHashtags: Hashtags
    private lateinit var srcMp4Path: String
    private lateinit var filename: String
    private lateinit var highlightVideoPath: String
    private lateinit var mFirebaseAnalyticsManager: FirebaseAnalyticsManager

    /**
     * Stays 0 when no duration argument was stored, and 0 is below the minimum, so the
     * minimum-length popup is shown.
     */
    private var videoDuration = 0
    private val REQUEST_UPLOAD = 101
    private val SCREEN_NAME = "repreview"
    private val EVENT_NEXT = "repreview_next"
    /**
     * Limits for trimTeaserBeforeUpload, in the same units as the duration argument: 10 through
     * 121 inclusive is accepted.
     */
    private val SEC_MAXIMUM_TIME = 121
    private val SEC_MINIMUM_TIME = 10

    companion object {
        const val ARG_KEY_CONTEST = "preview:contest"
        const val ARG_KEY_HASHTAG = "preview:hashtag"
        const val ARG_KEY_URI = "preview:uri"
        const val ARG_KEY_DURATION = "video:duration"

        /**
         * The contest key is stored even when contest is null, so isFromContest still takes the
         * contest branch; the duration is only stored when it is not null.
         */
        fun newInstance(contest: Contest?, uri: String?, videoDuration: Int?): PreviewFragment {
            val fragment = PreviewFragment()
            val args = Bundle()
            args.putParcelable(ARG_KEY_CONTEST, contest)
            args.putString(ARG_KEY_URI, uri)
            videoDuration?.let { args.putInt(ARG_KEY_DURATION, it) }
            fragment.arguments = args
            return fragment
        }

        fun newInstance(hashtags: Hashtags, uri: String?, videoDuration: Int?): PreviewFragment {
            val fragment = PreviewFragment()
            val args = Bundle()
            args.putParcelable(ARG_KEY_HASHTAG, hashtags)
            args.putString(ARG_KEY_URI, uri)
            videoDuration?.let { args.putInt(ARG_KEY_DURATION, it) }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setup menu
        setHasOptionsMenu(true)

        //get contest or hashtag from arguments
        if (isFromContest()) {
            // Only one of mContest and mHashtags is set here and the other stays uninitialized, so
            // it may only be read behind the same isFromContest check.
            mContest = arguments!!.getParcelable(ARG_KEY_CONTEST)
        } else {
            mHashtags = arguments!!.getParcelable(ARG_KEY_HASHTAG)
        }

        //get mp4 path from arguments
        srcMp4Path = arguments!!.getString(ARG_KEY_URI)
        // getInt returns 0 when the key is absent.
        videoDuration = arguments!!.getInt(ARG_KEY_DURATION)

        // firebase analytics
        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(context!!, activity!!)
        mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_NAME)


        // build the highlight output path from the source file name
        val nameStartIndex = srcMp4Path.lastIndexOf("/")
        // For "/sdcard/DCIM/clip.mp4" lastIndexOf gives 12 and filename becomes "clip.mp4"; with
        // no slash, -1 + 1 keeps the whole string.
        filename = srcMp4Path.substring(nameStartIndex + 1)

        highlightVideoPath = "${MainApplication.mAppPath}/6s_${filename}"

        // on recreation the fragment manager restores the highlight fragment itself
        if (savedInstanceState == null) {
            // Only on first creation, because a recreated fragment manager already holds the
            // restored child, and adding it again would give two.
            fragmentManager!!.beginTransaction()
                    .add(R.id.highlightLayout, HighlightVideoFragment.newInstance(srcMp4Path))
                    .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_preview, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.menu_next -> {
                trimTeaserBeforeUpload()
                true
            }
            else -> false
        }
    }

    private fun trimTeaserBeforeUpload() {
        // The maximum is checked first: 122 shows the maximum popup, 121 and 10 go on to trim, and
        // 9 shows the minimum popup.
        if (videoDuration > SEC_MAXIMUM_TIME) {
            showPopupClipError(PopupClipError.POPUP_TIME_MAXIMUM)
        } else if (videoDuration >= SEC_MINIMUM_TIME) {
            // Logging is skipped when the builder returns null, but trimming and upload still go
            // ahead.
            val bundle = if (isFromContest()) BundleAnalytics(context!!).setBundleUploadFlowWithContest(mContest) else BundleAnalytics(context!!).setBundleUploadFlowWithHashtag(mHashtags)
            if (bundle != null) {
                mFirebaseAnalyticsManager.sendLogEvent(EVENT_NEXT, bundle)
            }
            val src = File(srcMp4Path)
            // The range comes from the VideoTrimmerView with id timeline in this fragment's view,
            // and the upload screen is opened right after startTrim returns.
            TrimVideoUtil.startTrim(src, highlightVideoPath, view!!.findViewById<VideoTrimmerView>(R.id.timeline).mStartPosition, view!!.findViewById<VideoTrimmerView>(R.id.timeline).mEndPosition)
            gotoUploadVideo(highlightVideoPath)
        } else if (videoDuration < SEC_MINIMUM_TIME) {
            showPopupClipError(PopupClipError.POPUP_TIME_MINIMUM)
        }
    }

    private fun showPopupClipError(type: Int) {
        // Shown through this fragment's fragment manager under a fixed tag.
        PopupClipError.newInstance(type).show(fragmentManager, "popup_time_limit")
    }

    //go to upload video activity
    private fun gotoUploadVideo(highlightPath: String) {

        val intent = if (isFromContest()) {
            // Both the untrimmed source path and the highlight path are passed on.
            UploadActivity.newIntent(context, mContest, srcMp4Path, highlightPath)
        } else {
            UploadActivity.newIntent(context, mHashtags, srcMp4Path, highlightPath)
        }
        startActivityForResult(intent, REQUEST_UPLOAD)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_UPLOADED is forwarded to the host activity, which is then finished; any
        // other result leaves the preview open.
        if (resultCode == UploadActivity.RESULT_UPLOADED) {
            activity?.setResult(UploadActivity.RESULT_UPLOADED)
            activity?.finish()
        }
    }

    private fun isFromContest(): Boolean {
        // Tests only whether the key exists, not whether its value is null.
        return arguments!!.containsKey(ARG_KEY_CONTEST)
    }
}

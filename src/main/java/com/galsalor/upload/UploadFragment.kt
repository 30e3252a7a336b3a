/*
 * Drives the screen where a recorded clip is previewed, captioned, tagged and uploaded, either to
 * a contest or under a hashtag, depending on which arguments built it. onViewCreated seeds the
 * companion hashtag and slug lists, starts an ExoPlayer preview and wires the toolbar and caption
 * counter. The upload menu item checks clip length and file size, then either uploads at once or
 * starts compression passes. Those passes report back through onFinishProcessing and
 * onFailureProcessing until a file fits. The server result returns through onContestLoadSuccess or
 * onContestLoadFailure, and a 413 reply starts another compression pass.
 */
package com.galsalor.upload

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.github.kittinunf.fuel.core.FuelError
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.galsalor.R
import com.galsalor.analytics.BundleAnalytics
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.base.MainApplication
import com.galsalor.contest.interfaces.ContestListener
import com.galsalor.login.UserLoginManager
import com.galsalor.model.Contest
import com.galsalor.model.Hashtags
import com.galsalor.upload.hashtag.AddHashtagActivity
import com.galsalor.upload.hashtag.HashtagsChipAdapter
import com.galsalor.user.UserActivity
import com.galsalor.utils.SnackbarUtils
import com.galsalor.view.PreparePlayer

import io.github.pierry.progress.Progress

import java.io.File
import java.io.FileOutputStream

/**
 * Acts as the listener for three callbacks: upload results from UploadPresenter, compression
 * results from PreparePlayer, and chip clicks from the hashtag adapter.
 */
class UploadFragment : Fragment(), ContestListener, PreparePlayer.CompressVideoListener, HashtagsChipAdapter.ClickHashtagChipListener {

    private lateinit var mContest: Contest
    private lateinit var mHashtags: Hashtags
    private lateinit var mUriVideoString: String
    private lateinit var mUriTeaserString: String
    private lateinit var mAccessToken: String
    /**
     * Output paths for the compression passes, all under MainApplication.mAppPath and built from
     * the original file name in onViewCreated.
     */
    private lateinit var mCompressVideo: String
    private lateinit var mCompressSecond: String
    private lateinit var mCompressTeaser: String
    private lateinit var mAdapter: HashtagsChipAdapter
    private lateinit var mCoverImage: File
    /**
     * Stays null until onCreateOptionsMenu runs, so the enable and disable helpers use safe calls
     * and onResume skips the check before then.
     */
    private var uploadItem: MenuItem? = null
    private var caption = ""
    private var filename: String? = null
    private lateinit var mFirebaseAnalyticsManager: FirebaseAnalyticsManager
    private var mPlayer: SimpleExoPlayer? = null
    private var mPlaybackPosition: Long = 0
    private var mCurrentWindow: Int = 0

    private val SCREEN_NAME = "upload"
    private val EVENT_UPLOAD = "upload_upload"
    private val EVENT_ADD_HASHTAG = "upload_add_hashtag"
    private val EVENT_COMPLETED = "upload_completed"

    private val requestEntityLarge: Int = 413
    /**
     * Two minutes in milliseconds (120000), compared against the player's duration before any
     * upload starts.
     */
    private val limitTimeToRecord: Long = 60000 * 2
    /**
     * Used with the contest origin's extra fixed tag to decide whether an empty placeholder chip
     * is added in onViewCreated.
     */
    val maximumHashtags: Int = 5

    private var mProgress: Progress? = null
    /**
     * Scratch lists cleared and refilled on every uploadToContest call: slugs of existing tags and
     * the text of new tags.
     */
    private val newHashtags = ArrayList<String>()
    private val hashtagSlugs = ArrayList<String>()

    companion object {

        const val BUNDLE_KEY_CONTEST = "upload:contest"
        const val BUNDLE_KEY_HASHTAG = "upload:hashtag"
        const val BUNDLE_KEY_URI_VIDEO = "upload:uri_video"
        const val BUNDLE_KEY_URI_TEASER = "upload:uri_teaser"

        // Parallel lists shared by every instance: index i of slugList holds the slug for
        // hashtagsList[i], or an empty string for a tag with no slug. They are replaced with fresh
        // lists in onDestroy.
        var hashtagsList = ArrayList<String>()
        var slugList = ArrayList<String>()

        // Storing the contest under BUNDLE_KEY_CONTEST is what makes isFromContest true for the
        // new fragment.
        fun newInstance(contest: Contest?, uriVideo: String, uriTeaser: String): UploadFragment {
            val uploadFragment = UploadFragment()
            val bundle = Bundle()
            bundle.putParcelable(BUNDLE_KEY_CONTEST, contest)
            bundle.putString(BUNDLE_KEY_URI_VIDEO, uriVideo)
            bundle.putString(BUNDLE_KEY_URI_TEASER, uriTeaser)
            uploadFragment.arguments = bundle
            return uploadFragment
        }

        // The hashtag variant leaves out the contest key, so isFromContest is false and the
        // hashtag drives tagging and analytics.
        fun newInstance(hashtags: Hashtags, uriVideo: String, uriTeaser: String): UploadFragment {
            val uploadFragment = UploadFragment()
            val bundle = Bundle()
            bundle.putParcelable(BUNDLE_KEY_HASHTAG, hashtags)
            bundle.putString(BUNDLE_KEY_URI_VIDEO, uriVideo)
            bundle.putString(BUNDLE_KEY_URI_TEASER, uriTeaser)
            uploadFragment.arguments = bundle
            return uploadFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_upload, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        // The first chip depends on the origin: a fixed contest tag with an empty slug, or the
        // chosen hashtag with its own slug.
        if (isFromContest()) {
            mContest = arguments!!.getParcelable<Contest>(BUNDLE_KEY_CONTEST)!!
            view.findViewById<TextView>(R.id.textContestName).text = mContest.title
            hashtagsList.add(getString(R.string.hastag_contest))
            slugList.add("")
        } else {
            mHashtags = arguments!!.getParcelable<Hashtags>(BUNDLE_KEY_HASHTAG)!!
            view.findViewById<LinearLayout>(R.id.layoutContestDetail).visibility = View.GONE
            hashtagsList.add(mHashtags.hashtag)
            slugList.add(mHashtags.slug)
        }

        // Appends an empty placeholder chip while there is room. From a contest, up to 5 entries
        // allow it; from a hashtag, up to 4. Example: a hashtag origin with one entry gets a
        // placeholder, giving two entries.
        if ((hashtagsList.size <= maximumHashtags && isFromContest())
                        || (hashtagsList.size <= maximumHashtags - 1 && !isFromContest())) {
            hashtagsList.add("")
            slugList.add("")
        }

        mUriVideoString = arguments!!.getString(BUNDLE_KEY_URI_VIDEO)
        mUriTeaserString = arguments!!.getString(BUNDLE_KEY_URI_TEASER)
        // Takes the part after the last slash, e.g. "/dir/clip.mp4" gives "clip.mp4" and
        // mCompressVideo ends in "/ss_clip.mp4". With no slash, lastIndexOf returns -1 and the
        // whole string is kept.
        filename = mUriVideoString.substring(mUriVideoString.lastIndexOf("/") + 1)

        mCompressVideo = "${MainApplication.mAppPath}/ss_$filename"
        mCompressTeaser = "${MainApplication.mAppPath}/MP4_$filename"
        mCompressSecond = "${MainApplication.mAppPath}/ss2_$filename"

        // The player is created here, before the toolbar and listeners, so the menu's duration
        // check can dereference mPlayer.
        initialPlayer(Uri.parse(mUriVideoString))
        mAccessToken = UserLoginManager(context).getAccessToken()
        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(context!!, activity!!)
        mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_NAME)
        setToolbar()
        view.findViewById<EditText>(R.id.textClipDescription).addTextChangedListener(object : TextWatcher {
            // Updates the character counter and keeps the latest text in caption, which
            // uploadToContest sends.
            override fun afterTextChanged(input: Editable?) {
                view.findViewById<TextView>(R.id.textDescriptionCount).text = getString(R.string.msg_count_description, input.toString().length.toString())
                caption = input.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        renderHashtagsUpload()
    }

    /**
     * Builds a new adapter over the shared hashtagsList each time, laying the chips out left to
     * right and wrapping them with a flexbox layout manager.
     */
    private fun renderHashtagsUpload() {
        mAdapter = HashtagsChipAdapter(hashtagsList, this)
        val layoutManager = FlexboxLayoutManager(context)
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.justifyContent = JustifyContent.FLEX_START
        view!!.findViewById<RecyclerView>(R.id.recyclerViewHashtagList).apply {
            setLayoutManager(layoutManager)
            setNestedScrollingEnabled(true)
            adapter = mAdapter
            onFlingListener = null
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Rebuilds the chips from the shared lists each time the fragment resumes, so any list changes
     * show. It rechecks the upload button only after the menu exists.
     */
    override fun onResume() {
        super.onResume()
        renderHashtagsUpload()
        if (uploadItem != null) {
            checkEnableUpload()
        }
    }

    /**
     * Opens the hashtag editor for the tapped chip's index, then logs an analytics event whose
     * bundle depends on the origin.
     */
    override fun onClickHashtagChip(position: Int) {
        startActivity(AddHashtagActivity.newIntent(context, position))
        var bundle = if (isFromContest()) BundleAnalytics(context!!).setBundleUploadFlowWithContest(mContest) else BundleAnalytics(context!!).setBundleUploadFlowWithHashtag(mHashtags)
        if (bundle != null) {
            mFirebaseAnalyticsManager.sendLogEvent(EVENT_ADD_HASHTAG, bundle)
        }
    }

    /**
     * Drops the slug at the same index so the two lists stay aligned, and adds a placeholder back
     * if none is left.
     */
    override fun onClickRemoveHashtagChip(position: Int) {
        mAdapter.deleteItem(position)
        slugList.removeAt(position)
        if (!hashtagsList.contains("")) {
            hashtagsList.add("")
            slugList.add("")
        }

        checkEnableUpload()
    }

    private fun setToolbar() {
        val toolbar = view!!.findViewById<Toolbar>(R.id.toolbar)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(ContextCompat.getDrawable(context!!, R.drawable.ic_back))
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        activity?.title = ""
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_upload, menu)
        uploadItem = menu!!.findItem(R.id.menu_upload)
        setEnableUpload()
    }

    /**
     * Enables upload when the list holds more than one entry. Example: ["tag", ""] has size 2, so
     * 2 - 1 > 0 enables it, while a single entry disables it.
     */
    private fun checkEnableUpload() {
        if (hashtagsList.size - 1 > 0) {
            setEnableUpload()
        } else {
            setDisableUpload()
        }
    }

    /**
     * Shows the enabled state by recolouring the title green with a span; setDisableUpload uses
     * grey.
     */
    private fun setEnableUpload() {
        uploadItem?.isEnabled = true
        var spanString = SpannableString(uploadItem?.title)
        spanString.setSpan(ForegroundColorSpan(ContextCompat.getColor(context!!, R.color.ss_green)), 0, spanString.length, 0)
        uploadItem?.title = spanString
    }

    private fun setDisableUpload() {
        uploadItem?.isEnabled = false
        var spanString = SpannableString(uploadItem?.title)
        spanString.setSpan(ForegroundColorSpan(ContextCompat.getColor(context!!, R.color.ss_grey)), 0, spanString.length, 0)
        uploadItem?.title = spanString
    }

    /**
     * Rejects clips longer than limitTimeToRecord with a snackbar. Otherwise it pauses playback,
     * shows the progress dialog and extracts a cover frame. Files of 90 MB or less upload
     * directly; larger ones go into the first compression pass, and the rest of the flow continues
     * in the compression callbacks.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.menu_upload) {
            var bundle = if (isFromContest()) BundleAnalytics(context!!).setBundleUploadFlowWithContest(mContest) else BundleAnalytics(context!!).setBundleUploadFlowWithHashtag(mHashtags)
            if (bundle != null) {
                mFirebaseAnalyticsManager.sendLogEvent(EVENT_UPLOAD, bundle)
            }
            val duration = mPlayer!!.duration
            if (duration <= limitTimeToRecord) {
                mPlayer?.playWhenReady = false
                mProgress = Progress(context)
                mProgress!!
                        .setBackgroundColor(ContextCompat.getColor(context!!, R.color.ss_white))
                        .setMessage(getString(R.string.msg_uploading))
                        .setMessageColor(ContextCompat.getColor(context!!, R.color.ss_black))
                        .setProgressColor(ContextCompat.getColor(context!!, R.color.ss_velvet))
                        .show()
                processVideoCoverImage(mUriVideoString)
                if (checkVideoSizeBeforeUpload(mUriVideoString)) {
                    uploadToContest(mUriVideoString, mUriTeaserString)
                } else {
                    PreparePlayer().compressingVideo(activity!!, mUriVideoString, mCompressVideo, this)
                }
            } else {
                SnackbarUtils().toastSnackbar(context!!, view!!.findViewById(R.id.rootview), getString(R.string.toast_this_cilp_is_more_limit))
            }
            return true
        }
        return false
    }

    /**
     * Takes the frame at 1000 microseconds (1 ms) and writes it as a quality-100 JPEG to a
     * temporary file. That file is sent as the cover by uploadToContest.
     */
    private fun processVideoCoverImage(original: String) {
        val mmr = MediaMetadataRetriever()
        mmr.setDataSource(original)
        val bitmap = mmr.getFrameAtTime(1000)
        mCoverImage = File.createTempFile("thumbnail", ".jpeg")
        val out = FileOutputStream(mCoverImage)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        out.flush()
        out.close()
    }

    /**
     * Removes a trailing empty placeholder so it is not sent. It then splits the tags by whether a
     * slug exists and joins each group. joinToString's default ", " separator becomes "," once
     * spaces are stripped, e.g. ["a", "b"] becomes "a,b". Spaces inside a tag are removed too.
     */
    private fun uploadToContest(fullVideo: String, teaser: String) {
        newHashtags.clear()
        hashtagSlugs.clear()

        if (hashtagsList[hashtagsList.size - 1].isEmpty()) {
            hashtagsList.removeAt(hashtagsList.size - 1)
            slugList.removeAt(slugList.size - 1)
        }

        // Tags with a slug are existing hashtags; the rest are sent as new tags
        hashtagsList.forEachIndexed { index, _ ->
            if (slugList[index].isNotEmpty()) {
                hashtagSlugs.add(slugList[index])
            } else {
                newHashtags.add(hashtagsList[index])
            }
        }

        val slugString: String = hashtagSlugs.joinToString().replace(" ", "")
        val tagsString: String = newHashtags.joinToString().replace(" ", "")

        // A contest upload also carries the contest slug; otherwise the clip is registered without
        // one.
        if (isFromContest()) {
            UploadPresenter(this).registerContest(mContest.slug, File(fullVideo), File(teaser), mCoverImage,
                    mAccessToken, slugString, caption, tagsString)
        } else {
            UploadPresenter(this).registerCover(File(fullVideo), File(teaser), mCoverImage,
                    mAccessToken, slugString, caption, tagsString)
        }
    }

    /**
     * Chains the compression passes by output path. After the first pass fits, the teaser is
     * compressed next. After the teaser, the sources are deleted and the compressed pair is
     * uploaded. After a second pass fits, it is uploaded with whichever teaser exists. Otherwise
     * the second pass replaces the first and is compressed again, repeating until the file fits.
     */
    override fun onFinishProcessing(outputFile: String) {
        if (outputFile == mCompressVideo) {
            if (checkVideoSizeBeforeUpload(mCompressVideo)) {
                PreparePlayer().compressingVideo(activity!!, mUriTeaserString, mCompressTeaser, this)
            } else {
                PreparePlayer().compressingVideo(activity!!, mCompressVideo, mCompressSecond, this)
            }
        } else if (outputFile == mCompressTeaser) {
            // The original video is deleted only when its path contains "GalsaLor"; the teaser
            // source is always deleted.
            if (mUriVideoString.contains("GalsaLor")) {
                File(mUriVideoString).delete()
            }
            File(mUriTeaserString).delete()
            uploadToContest(mCompressVideo, mCompressTeaser)
        } else if (outputFile == mCompressSecond) {
            if (checkVideoSizeBeforeUpload(mCompressSecond)) {
                File(mCompressVideo).delete()
                uploadToContest(mCompressSecond, if (File(mCompressTeaser).exists()) mCompressTeaser else mUriTeaserString)
            } else {
                // Still too large: compress the second pass again
                File(mCompressVideo).delete()
                File(mCompressSecond).renameTo(File(mCompressVideo))
                PreparePlayer().compressingVideo(activity!!, mCompressVideo, mCompressSecond, this)
            }
        }
    }

    /**
     * If compressing the original fails but it already fits the size limit, it is uploaded as is.
     * Any other failure ends the flow with an error snackbar.
     */
    override fun onFailureProcessing(inputFile: String) {
        if (inputFile == mUriVideoString) {
            if (checkVideoSizeBeforeUpload(inputFile)) {
                uploadToContest(inputFile, mUriTeaserString)
            } else {
                mProgress?.dismiss()
                SnackbarUtils().toastSnackbar(context!!, view!!.findViewById(R.id.rootview), getString(R.string.toast_this_cilp_is_not_support))
            }
        } else {
            mProgress?.dismiss()
            SnackbarUtils().toastSnackbar(context!!, view!!.findViewById(R.id.rootview), getString(R.string.toast_this_cilp_is_failed))
        }
    }

    /**
     * Logs completion, closes the progress dialog, frees the player and leaves for the user
     * screen.
     */
    override fun onContestLoadSuccess(contest: Contest) {
        var bundle = if (isFromContest()) BundleAnalytics(context!!).setBundleUploadFlowWithContest(mContest) else BundleAnalytics(context!!).setBundleUploadFlowWithHashtag(mHashtags)
        if (bundle != null) {
            mFirebaseAnalyticsManager.sendLogEvent(EVENT_COMPLETED, bundle)
        }
        mProgress?.dismiss()
        releasePlayer()
        startUserActivity()
    }

    override fun onContestLoadFailure(error: FuelError) {
        // 413 is the HTTP status for a payload that is too large. Any other non-negative status
        // shows the upload failure message; a negative one shows the clip-failed message.
        if (error.response.statusCode == requestEntityLarge) {
            // Server rejected the file as too large: compress it again, or first (with its teaser) if it never was
            if (File(mCompressVideo).exists()) PreparePlayer().compressingVideo(activity!!, mCompressVideo, mCompressSecond, this)
            else PreparePlayer().compressingVideo(activity!!, mUriVideoString, mCompressVideo, this)
        } else if (error.response.statusCode >= 0) {
            mProgress?.dismiss()
            SnackbarUtils().toastSnackbar(context!!, view!!.findViewById(R.id.rootview), getString(R.string.msg_failure_upload))
        } else {
            mProgress?.dismiss()
            SnackbarUtils().toastSnackbar(context!!, view!!.findViewById(R.id.rootview), getString(R.string.toast_this_cilp_is_failed))
        }
    }

    /**
     * The result is set before finish so the calling activity receives RESULT_UPLOADED.
     * UserActivity then opens, with contest tracking when the upload came from a contest.
     */
    private fun startUserActivity() {
        activity?.setResult(UploadActivity.RESULT_UPLOADED)
        activity?.finish()
        val ownerUserId = UserLoginManager(context).getOwnerUserId()
        startActivity(if (isFromContest()) UserActivity.newIntentForTracking(activity, ownerUserId, true, mContest) else UserActivity.newIntent(context, ownerUserId))
    }

    /**
     * Releases any earlier player first so only one instance holds the view. It seeks to the
     * stored window and position, which start at zero, before preparing the source.
     */
    private fun initialPlayer(uri: Uri) {
        releasePlayer()
        mPlayer = ExoPlayerFactory.newSimpleInstance(context, DefaultRenderersFactory(context), DefaultTrackSelector(), DefaultLoadControl())
        view!!.findViewById<PlayerView>(R.id.playerView).player = mPlayer
        mPlayer?.playWhenReady = true
        mPlayer?.seekTo(mCurrentWindow, mPlaybackPosition)
        val mediaSource = buildMediaSource(uri)
        mPlayer?.prepare(mediaSource, true, false)
    }

    private fun releasePlayer() {
        if (mPlayer != null) {
            mPlayer?.release()
            mPlayer = null
        }
    }

    /**
     * Reads the clip through an extractor source, using "GalsaLor" as the user agent for the data
     * source factory.
     */
    private fun buildMediaSource(uri: Uri): MediaSource {
        return ExtractorMediaSource.Factory(DefaultDataSourceFactory(context, "GalsaLor")).createMediaSource(uri)
    }

    // Size in megabytes must not exceed 90
    private fun checkVideoSizeBeforeUpload(file: String): Boolean {
        // Integer division rounds down, so 95,000,000 bytes gives 90 and passes, while anything
        // from 91 MiB up fails. A missing file has length 0 and passes.
        val sizeInMb = File(file).length() / (1024 * 1024)
        val maximum = 90
        return sizeInMb <= maximum
    }

    /**
     * Replaces the shared companion lists so the next upload screen starts with no tags.
     */
    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
        hashtagsList = ArrayList()
        slugList = ArrayList()
    }

    /**
     * Decided only by whether the contest key is present in the arguments.
     */
    private fun isFromContest(): Boolean {
        return arguments!!.containsKey(BUNDLE_KEY_CONTEST)
    }
}

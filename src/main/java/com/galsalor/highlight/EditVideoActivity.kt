/*
 * Hosts a PreviewFragment for a recorded video. It is opened through one of two newIntent
 * overloads, each of which stores either a Contest or a Hashtags parcelable, the video URI and an
 * optional duration in the extras. onCreate reads those extras and chooses a branch by whether the
 * contest key is present. It then builds the fragment and shows a PopupClipError when the duration
 * is out of range. onBackPressed repeats the same contest-or-hashtag choice to build its analytics
 * bundle. Only one of mContest and mHashtags is ever set, so every reader of them must branch
 * through isFromContest in the same way.
 */
package com.galsalor.highlight

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import com.galsalor.R
import com.galsalor.analytics.BundleAnalytics
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.camera.PopupClipError
import com.galsalor.model.Contest
import com.galsalor.model.Hashtags

class EditVideoActivity : AppCompatActivity() {

    /**
     * Built on every onCreate, but added to the container only on first creation.
     */
    private lateinit var fragment: PreviewFragment

    private lateinit var mFirebaseAnalyticsManager: FirebaseAnalyticsManager
    private lateinit var mContest: Contest
    private lateinit var mHashtags: Hashtags

    /**
     * In seconds, because it is compared with the second limits below. It reads as 0 when the
     * intent carries no duration, since getInt defaults to 0.
     */
    private var videoDuration = 0

    /**
     * A video of 120 seconds or more counts as too long, and one under 10 seconds counts as too
     * short.
     */
    private val SEC_MAXIMUM_TIME = 120
    private val SEC_MINIMUM_TIME = 10

    companion object {
        const val BUNDLE_KEY_CONTEST = "preview:contest"
        const val BUNDLE_KEY_HASHTAG = "preview:hashtag"
        const val BUNDLE_KEY_URI = "preview:uri"
        const val BUNDLE_KEY_DURATION = "video:duration"

        /**
         * The duration is stored only when it is given. Without it, onCreate reads 0 and shows the
         * too-short popup.
         */
        fun newIntent(context: Context?, contest: Contest?, uri: String?, videoDuration: Int?): Intent {
            val intent = Intent(context, EditVideoActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelable(BUNDLE_KEY_CONTEST, contest)
            bundle.putString(BUNDLE_KEY_URI, uri)

            videoDuration?.let {
                bundle.putInt(BUNDLE_KEY_DURATION, it)
            }
            intent.putExtras(bundle)
            return intent
        }

        /**
         * This overload leaves the contest key out, and that absence routes onCreate and
         * onBackPressed to the hashtag branch.
         */
        fun newIntent(context: Context?, hashtags: Hashtags, uri: String?, videoDuration: Int?): Intent {
            val intent = Intent(context, EditVideoActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelable(BUNDLE_KEY_HASHTAG, hashtags)
            bundle.putString(BUNDLE_KEY_URI, uri)

            videoDuration?.let {
                bundle.putInt(BUNDLE_KEY_DURATION, it)
            }
            intent.putExtras(bundle)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_video)

        setToolbar()

        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(this, this)

        // The extras are non-null for intents built by newIntent, because both overloads always
        // attach a bundle.
        val filename = intent.extras!!.getString(BUNDLE_KEY_URI)
        videoDuration = intent.extras!!.getInt(BUNDLE_KEY_DURATION)

        if (isFromContest()) {
            mContest = intent.extras!!.getParcelable(BUNDLE_KEY_CONTEST)
            fragment = PreviewFragment.newInstance(mContest, filename, videoDuration)
        } else {
            mHashtags = intent.extras!!.getParcelable(BUNDLE_KEY_HASHTAG)
            fragment = PreviewFragment.newInstance(mHashtags, filename, videoDuration)
        }

        // Traces: 120 gives code 2, 9 gives code 1, and 60 shows no popup. The fragment is still
        // shown in every case. On recreation the fragment manager restores a popup still showing.
        if (savedInstanceState == null) {
            if (videoDuration >= SEC_MAXIMUM_TIME) showPopupError(PopupClipError.POPUP_TIME_MAXIMUM)
            else if (videoDuration < SEC_MINIMUM_TIME) showPopupError(PopupClipError.POPUP_TIME_MINIMUM)
        }

        // On recreation the fragment manager restores the earlier fragment, so the one just built
        // is left unused rather than replacing it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commit()
        }
    }

    /**
     * popupCase is the code onCreate chooses: 1 for too short, 2 for too long.
     */
    private fun showPopupError(popupCase: Int) {
        PopupClipError.newInstance(popupCase).show(supportFragmentManager, "popup_time_limit")
    }

    private fun setToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_back))
        // The toolbar's back arrow goes through onBackPressed, so it logs the same analytics event
        // as the system back button.
        toolbar.setNavigationOnClickListener { onBackPressed() }
        title = ""
    }

    private val EVENT_BACK = "repreview_back"
    /**
     * Logs the back event with the contest or hashtag details before finishing. If the bundle is
     * null, nothing is logged but the activity still closes.
     */
    override fun onBackPressed() {
        val bundle: Bundle?
        if (isFromContest()) {
            bundle = BundleAnalytics(this).setBundleUploadFlowWithContest(mContest)
        } else {
            bundle = BundleAnalytics(this).setBundleUploadFlowWithHashtag(mHashtags)
        }

        bundle?.let {
            mFirebaseAnalyticsManager.sendLogEvent(EVENT_BACK, it)
        }

        super.onBackPressed()
    }

    /**
     * Checks only that the key is present, not what value it holds.
     */
    private fun isFromContest():Boolean{
        return  intent.hasExtra(BUNDLE_KEY_CONTEST)
    }

}

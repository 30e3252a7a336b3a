/*
 * Starts an upload screen for a recorded video and its highlight clip, tied either to a contest or
 * to hashtags. The companion's newIntent overloads pack one of those models plus both paths into
 * extras. onCreate reads them, chooses the model by whether the contest key exists, and attaches
 * an UploadFragment built from it. onBackPressed later rebuilds an analytics bundle from the same
 * model before leaving.
 */
package com.galsalor.upload

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.galsalor.R
import com.galsalor.analytics.BundleAnalytics
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.model.Contest
import com.galsalor.model.Hashtags

class UploadActivity : AppCompatActivity() {

    companion object {
        const val BUNDLE_KEY_CONTEST = "upload:contest"
        const val BUNDLE_KEY_HASHTAG = "upload:hashtag"
        const val BUNDLE_KEY_URI_VIDEO = "upload:uri_video"
        const val BUNDLE_KEY_URI_HIGHLIGHT = "upload:uri_highlight"
        const val RESULT_UPLOADED = 201

        /**
         * Only this overload writes the contest key, and that key's presence alone sends onCreate
         * and onBackPressed down the contest path.
         */
        fun newIntent(context: Context?, contest: Contest?, uriVideo: String?, uriHighlight: String?): Intent {
            val intent = Intent(context, UploadActivity::class.java)

            val args = Bundle()
            args.putParcelable(BUNDLE_KEY_CONTEST, contest)
            args.putString(BUNDLE_KEY_URI_VIDEO, uriVideo)
            args.putString(BUNDLE_KEY_URI_HIGHLIGHT, uriHighlight)

            intent.putExtras(args)

            return intent
        }

        /**
         * Never writes the contest key, so the activity always treats intents from here as the
         * hashtag flow.
         */
        fun newIntent(context: Context?, hashtags: Hashtags, uriVideo: String?, uriHighlight: String?): Intent {
            val intent = Intent(context, UploadActivity::class.java)

            val args = Bundle()
            args.putParcelable(BUNDLE_KEY_HASHTAG, hashtags)
            args.putString(BUNDLE_KEY_URI_VIDEO, uriVideo)
            args.putString(BUNDLE_KEY_URI_HIGHLIGHT, uriHighlight)

            intent.putExtras(args)

            return intent
        }
    }

    private val EVENT_UPLOAD_BACK = "upload_back"
    private val SCREEN_NAME = "upload"

    /**
     * Only one of mContest and mHashtags is ever initialised, so any reader must branch on
     * isFromContest first, as onBackPressed does, or it hits an uninitialised lateinit.
     */
    private lateinit var srcMp4Path: String
    private lateinit var highlightVideoPath: String
    private lateinit var fragment: UploadFragment
    private lateinit var mContest: Contest
    private lateinit var mHashtags: Hashtags

    private lateinit var mFirebaseAnalyticsManager :FirebaseAnalyticsManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload)

        srcMp4Path = intent.getStringExtra(BUNDLE_KEY_URI_VIDEO)
        highlightVideoPath = intent.getStringExtra(BUNDLE_KEY_URI_HIGHLIGHT)

        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(this,this)
        mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_NAME)

        // The fragment is built on every creation, but it is only attached below.
        if (isFromContest()) {
            mContest = intent.getParcelableExtra(BUNDLE_KEY_CONTEST)
            fragment = UploadFragment.newInstance(mContest, srcMp4Path, highlightVideoPath)
        } else {
            mHashtags = intent.getParcelableExtra(BUNDLE_KEY_HASHTAG)
            fragment = UploadFragment.newInstance(mHashtags, srcMp4Path, highlightVideoPath)
        }

        // After recreation the fragment manager restores the earlier fragment itself; replacing it
        // again would discard that restored state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commit()
        }
    }

    override fun onBackPressed() {

        var  bundle: Bundle? = null

        // Uses the same check as onCreate, so the model read here is always the one that was
        // initialised.
        if(isFromContest()){
            val analytics= BundleAnalytics(this)
            bundle =  analytics.setBundleUploadFlowWithContest(mContest)
        }else{
            val analytics = BundleAnalytics(this)
            bundle =  analytics.setBundleUploadFlowWithHashtag(mHashtags)
        }

        // The event is sent only when BundleAnalytics returned a bundle; navigation continues
        // either way.
        if (bundle != null){
            mFirebaseAnalyticsManager.sendLogEvent(EVENT_UPLOAD_BACK,bundle)
        }

        // Called last so the event is logged before the activity finishes.
        super.onBackPressed()
    }

    private fun isFromContest(): Boolean {
        return intent.hasExtra(BUNDLE_KEY_CONTEST)
    }
}

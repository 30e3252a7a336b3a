/*
 * Full-screen host for the camera fragment, opened either for a contest or for a set of hashtags.
 * Each newIntent overload puts exactly one of the two parcelables into the extras. isFromContest
 * later picks the branch by checking which key exists, so onCreate and onBackPressed both read the
 * field the intent set. On back, the activity logs an analytics event built from that same contest
 * or hashtags, calls into the fragment, and then finishes normally.
 */
package com.galsalor.camera

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity
import android.view.Window
import android.view.WindowManager
import com.galsalor.R
import com.galsalor.analytics.BundleAnalytics
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.model.Contest
import com.galsalor.model.Hashtags

class CameraActivity : AppCompatActivity() {

    companion object {
        const val BUNDLE_KEY_CONTEST = "camera:contest"
        const val BUNDLE_KEY_HASHTAG = "camera:hashtag"
        /**
         * Stores the contest under BUNDLE_KEY_CONTEST, which makes isFromContest true in the
         * started activity.
         */
        fun newIntent(context: Context?, contest: Contest?): Intent {
            return Intent(context, CameraActivity::class.java).apply {
                val bundle = Bundle()
                bundle.putParcelable(BUNDLE_KEY_CONTEST, contest)
                putExtras(bundle)
            }
        }

        /**
         * Uses BUNDLE_KEY_HASHTAG, so isFromContest is false in the started activity.
         */
        fun newIntent(context: Context?, hashtags: Hashtags): Intent {
            return Intent(context, CameraActivity::class.java).apply {
                val bundle = Bundle()
                bundle.putParcelable(BUNDLE_KEY_HASHTAG, hashtags)
                putExtras(bundle)
            }
        }
    }

    private lateinit var fragment: CameraKitFragment
    /**
     * Only one of these two is initialized, matching isFromContest. Reading the other throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mContest: Contest
    private lateinit var mHashtags : Hashtags
    private lateinit var mFirebaseAnalyticsManager: FirebaseAnalyticsManager
    private val EVENT_RECORD_BACK = "record_back"
    private val SCREEN_NAME = "record"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        if (isFromContest()) {
            val bundle = intent.extras
            // Both !! assertions require the extras and the parcelable to be present, or startup
            // throws a NullPointerException.
            mContest = bundle!!.getParcelable<Contest>(BUNDLE_KEY_CONTEST)!!
            fragment = CameraKitFragment.newInstance(mContest)
        } else {
            val bundle = intent.extras
            mHashtags = bundle!!.getParcelable<Hashtags>(BUNDLE_KEY_HASHTAG)!!
            fragment = CameraKitFragment.newInstance(mHashtags)
        }

        setContentView(R.layout.layout_container)

        // On recreation the fragment manager restores the earlier fragment, so the transaction
        // runs only on a first start, and back then reaches the restored fragment.
        if (savedInstanceState == null) {
            val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.container, fragment).commit()
        } else {
            fragment = supportFragmentManager.findFragmentById(R.id.container) as CameraKitFragment
        }

        // Reports the screen as SCREEN_NAME as soon as the activity is created.
        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(this, this)
        mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_NAME)
    }

    override fun onBackPressed() {
        // Stays null when the analytics helper returns nothing, and then no event is sent.
        var bundleAnalytics: Bundle? = null

        if (isFromContest()) {
            val analytics = BundleAnalytics(this)
            bundleAnalytics = analytics.setBundleUploadFlowWithContest(mContest)
        } else {
            val analytics = BundleAnalytics(this)
            bundleAnalytics = analytics.setBundleUploadFlowWithHashtag(mHashtags)
        }

        if (bundleAnalytics != null) {
            mFirebaseAnalyticsManager.sendLogEvent(EVENT_RECORD_BACK, bundleAnalytics)
        }
        // Calls the fragment's backRecordingVideo before super.onBackPressed closes the activity.
        fragment.backRecordingVideo()
        super.onBackPressed()
    }

    /**
     * Checks only that the key is present, not that its value is non-null.
     */
    private fun isFromContest(): Boolean {
        return intent.hasExtra(BUNDLE_KEY_CONTEST)
    }

}

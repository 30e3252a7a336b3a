/*
 * Hosts the detail screen for one hashtag. It reads the hashtag and a list position from its
 * launch extras and shows them in a HashtagDetailFragment. It also acts as the multi-permission
 * listener: it either opens the camera for that hashtag or shows a permission popup. Going back
 * logs an analytics event before the activity closes, and the companion builds the launch intent
 * with the same keys onCreate reads.
 */
package com.galsalor.hashtag

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.galsalor.R
import com.galsalor.analytics.BundleAnalytics
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.camera.CameraActivity
import com.galsalor.contest.PermissionPopup
import com.galsalor.model.Hashtags

class HashtagActivity : AppCompatActivity(), MultiplePermissionsListener {

    private val EVENT_HASHTAG_BACK = "hashtag_back"
    /**
     * Set in onCreate. onPermissionsChecked and onBackPressed read it, so they rely on onCreate
     * having run first.
     */
    lateinit var mHashtag: Hashtags
    lateinit var mFirebaseAnalyticsManager: FirebaseAnalyticsManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_contest)

        // Expects the extras written by newIntent, with both keys present.
        mHashtag = intent.extras.getParcelable(BUNDLE_KEY_HASHTAG)
        val position = intent.extras.getInt(BUNDLE_KEY_POSITION)

        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(this, this)

        // Using replace rather than add leaves only this fragment in the container.
        supportFragmentManager.beginTransaction()
                .replace(R.id.containerContest, HashtagDetailFragment.newInstance(mHashtag, position))
                .commit()
    }

    /**
     * The camera opens only when the report is non-null and its denied list is present and empty.
     * A null report or any denial falls through to the popup. Request code 101 tags the camera
     * result.
     */
    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
        if (report != null) {
            if (report.deniedPermissionResponses != null && report.deniedPermissionResponses.size == 0) {
                startActivityForResult(CameraActivity.newIntent(this, mHashtag), 101)
                return
            }
        }
        PermissionPopup
                .newInstance()
                .show(supportFragmentManager, "grant_permission")
    }

    // The camera was started from here, so its result (201 after an upload) goes on to the fragment
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        supportFragmentManager.findFragmentById(R.id.containerContest)?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>?,
                                                    token: PermissionToken?) {
        // Continuing lets the permission request proceed instead of stopping at the rationale
        // step. A null token does nothing.
        token?.continuePermissionRequest()
    }

    override fun onBackPressed() {
        // This is logged before calling super, because super.onBackPressed may finish the
        // activity.
        val data = BundleAnalytics(this).setBundleHashtagFlow(mHashtag)
        mFirebaseAnalyticsManager.sendLogEvent(EVENT_HASHTAG_BACK, data)
        super.onBackPressed()
    }

    companion object {
        /**
         * onCreate reads with these same keys, so a change here must match what newIntent writes.
         */
        const val BUNDLE_KEY_HASHTAG = "hashtag:hashtag"
        const val BUNDLE_KEY_POSITION = "hsahtag:position"

        /**
         * The hashtag and position go into one Bundle attached as the intent's extras.
         */
        fun newIntent(context: Context?, hashtag: Hashtags, position: Int): Intent {
            val intent = Intent(context, HashtagActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelable(BUNDLE_KEY_HASHTAG, hashtag)
            bundle.putInt(BUNDLE_KEY_POSITION, position)
            intent.putExtras(bundle)
            return intent
        }
    }
}

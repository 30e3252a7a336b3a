package com.galsalor.contest

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.galsalor.MainActivity
import com.galsalor.R
import com.galsalor.analytics.BundleAnalytics
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.camera.CameraActivity
import com.galsalor.model.Contest

/**
 * Shows a contest's detail screen, listens for the result of a multi-permission request, and opens
 * the camera for that contest once every permission is granted.
 */
class ContestActivity : AppCompatActivity(), MultiplePermissionsListener {
    lateinit var mContest: Contest
    lateinit var mFirebaseAnalyticsManager: FirebaseAnalyticsManager
    /**
     * Chooses which back event onBackPressed logs; it starts as true.
     */
    private var mIsOnGoing: Boolean = true
    /**
     * Passed as the tab value in the back-press analytics bundles.
     */
    private var currentTab: String = "hit"
    private val EVENT_CONTEST_BACK = "contest_back"
    private val EVENT_CONTESTENDED_BACK = "contestended_back"

    companion object {
        const val BUNDLE_KEY_CONTEST = "contest:contest"
        const val REQUEST_CODE = 101
        /**
         * Held in the companion, so it is shared by all instances; onBackPressed clears it after
         * routing to MainActivity.
         */
        var isFromDeeplink: Boolean = false
            @JvmName("putFromDeeplink") set
        fun setFromDeeplink(fromDeeplink: Boolean) { isFromDeeplink = fromDeeplink }

        /**
         * Stores the contest as a parcelable under BUNDLE_KEY_CONTEST, the key onCreate reads
         * back.
         */
        fun newIntent(context: Context?, contest: Contest): Intent {
            val intent = Intent(context, ContestActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelable(BUNDLE_KEY_CONTEST, contest)
            intent.putExtras(bundle)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contest)
        val extras = intent.extras
        // Throws if the activity was started without extras, so callers must build the intent with
        // newIntent.
        mContest = extras!!.getParcelable(BUNDLE_KEY_CONTEST)
        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(this, this)
        // Uses replace rather than add, so each onCreate leaves a single detail fragment in
        // containerContest.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.containerContest, ContestDetailFragment.newInstance(mContest))
                .commit()
    }

    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
        // Opens the camera only when the report is non-null and lists zero denials; a null report
        // or any denial shows the permission popup instead.
        if (report != null && report.deniedPermissionResponses != null && report.deniedPermissionResponses.size == 0) {
            startActivityForResult(CameraActivity.newIntent(this, mContest), REQUEST_CODE)
        } else {
            PermissionPopup.newInstance().show(supportFragmentManager, "grant_permission")
        }
    }

    // The camera was started from here, so its result (201 after an upload) goes on to the fragment
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        supportFragmentManager.findFragmentById(R.id.containerContest)?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?) {
        // Continues the request without a custom rationale, so the system prompt appears again.
        token?.continuePermissionRequest()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // After a deep-link launch, back opens MainActivity, and clearing the flag stops later
        // back presses from doing it again.
        if (isFromDeeplink) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            isFromDeeplink = false
        }

        // The event name depends on mIsOnGoing, but both branches build the same contest-flow
        // bundle.
        if (mIsOnGoing) {
            val bundle: Bundle = BundleAnalytics(this).setBundleContestFlowContest(mContest, currentTab, mIsOnGoing)
            mFirebaseAnalyticsManager.sendLogEvent(EVENT_CONTEST_BACK, bundle)
        } else {
            val bundle: Bundle = BundleAnalytics(this).setBundleContestFlowContest(mContest, currentTab, mIsOnGoing)
            mFirebaseAnalyticsManager.sendLogEvent(EVENT_CONTESTENDED_BACK, bundle)
        }

        // Sends a second event with the upload-flow bundle under the same contest_back name.
        val bundle: Bundle = BundleAnalytics(this).setBundleUploadFlowWithContest(mContest)
        mFirebaseAnalyticsManager.sendLogEvent(EVENT_CONTEST_BACK, bundle)
    }
}

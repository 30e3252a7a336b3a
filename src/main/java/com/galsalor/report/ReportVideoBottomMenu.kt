/*
 * Shows a bottom sheet of report reasons for one video and sends the chosen one to the server.
 * Construction inflates the sheet, requests configs and picks an analytics screen name. When
 * configs arrive with reasons, the list is bound and the sheet opens itself. A tap logs an
 * analytics event and posts the reason's index through ReportVideoPresenter, which calls back
 * here. Success closes the sheet and tells the ReportClickListener, while a config or report
 * failure just closes it.
 */
package com.galsalor.report

import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Toast
import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.R
import com.galsalor.analytics.BundleAnalytics
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.block.ReportClickListener
import com.galsalor.config.ConfigsListener
import com.galsalor.config.ConfigsPresenter
import com.galsalor.login.UserLoginManager
import com.galsalor.model.Configs
import com.galsalor.model.ReportReasons

class ReportVideoBottomMenu(
        activity: FragmentActivity?,
        private val mVideoSlug: String,
        private val mId: String,
        private val mName: String,
        private val mTabName: String,
        private val mIsOnGoing: Boolean,
        private val isContest: Boolean,
        private val mListener: ReportClickListener
) : ConfigsListener, ReportVideoListener, ReportVideoAdapter.ReportUserVideoListener {
    lateinit var mDialog: BottomSheetDialog
    /**
     * Filled only by onGetConfigsSuccess; onReportVideo can read it because rows exist only after
     * that callback bound them.
     */
    private lateinit var mReason: ArrayList<ReportReasons>
    private lateinit var mFirebaseAnalyticsManager: FirebaseAnalyticsManager
    private val SCREEN_NAME = "contest"
    private val SCREEN_NAME_ENDED = "contestended"
    private val SCREEN_HASHTAG = "hastag"
    private val EVENT_CONTEST_REPORT = "contest_report"
    private val EVENT_CONTESTENDED_REPORT = "contestended_report"
    private val SCREEN_NAME_VIDEO = "video"
    private val SCREEN_NAME_RECOMMEND = "recommend"
    private val EVENT_VIDEO_REPORT = "video_report"
    private val EVENT_RECOMMEND_REPORT = "recommend_report"
    private val mActivity: FragmentActivity?

    init {
        mActivity = activity
        initial(activity)
    }

    /**
     * The activity must be non-null here; the view is inflated through mActivity, which init
     * assigns just before this call.
     */
    private fun initial(activity: FragmentActivity?) {
        mDialog = BottomSheetDialog(activity!!, R.style.CustomBottomSheetDialog)
        val view: View? = mActivity?.layoutInflater?.inflate(R.layout.layout_bottom_report_video, null)

        mDialog.setContentView(view)
        val configsPresenter = ConfigsPresenter(this)
        // The sheet is shown from the success callback, not from here.
        configsPresenter.getConfigs()

        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(activity!!, activity)
        // Video and recommend tab names pass through unchanged. Any other tab uses the hashtag
        // screen unless it is a contest, in which case it uses contest or contestended by
        // mIsOnGoing. For example, tab "other" with isContest true and mIsOnGoing false gives
        // contestended.
        if (mTabName == SCREEN_NAME_VIDEO || mTabName == SCREEN_NAME_RECOMMEND) {
            mFirebaseAnalyticsManager.setAnalyticsFirebase(mTabName)
        } else {
            if (!isContest) {
                mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_HASHTAG)
            } else {
                if (mIsOnGoing) {
                    mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_NAME)
                } else if (!mIsOnGoing) {
                    mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_NAME_ENDED)
                }
            }
        }
    }

    fun show() {
        mDialog.show()
    }

    fun dismiss() {
        mDialog.dismiss()
    }

    override fun onGetConfigsSuccess(config: Configs) {
        mReason = config.reasons
        if (mReason.isNotEmpty()) {
            val recyclerReasons: RecyclerView? = mDialog.findViewById(R.id.recyclerViewReportVideo)
            recyclerReasons?.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
            recyclerReasons?.adapter = ReportVideoAdapter(mReason, this)
            // Callers get the sheet once reasons are ready, even without calling show.
            mDialog.show()
        } else {
            // With an empty reason list the sheet stays hidden and only a toast appears.
            Toast.makeText(mActivity!!.baseContext, mActivity.getString(R.string.msg_failure_data), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onReportVideo(position: Int) {
        val context = mActivity!!.baseContext
        reportLogEvent(context, mReason, position)
        // The server receives the reason's own index field, not the row position.
        setReportVideo(mReason[position].index)
    }

    private fun reportLogEvent(context: Context, reason: ArrayList<ReportReasons>, position: Int) {
        // Video and recommend tabs have their own events; every other tab, including non-contest
        // hashtag screens, falls to contest_report or contestended_report by mIsOnGoing.
        val firebaseEventName = if (mTabName == SCREEN_NAME_VIDEO) {
            EVENT_VIDEO_REPORT
        } else if (mTabName == SCREEN_NAME_RECOMMEND) {
            EVENT_RECOMMEND_REPORT
        } else if (mIsOnGoing) {
            EVENT_CONTEST_REPORT
        } else {
            EVENT_CONTESTENDED_REPORT
        }

        val bundle = BundleAnalytics(context)
                .setBundleContestFlowReport(mId, mName, mVideoSlug, mTabName, reason[position].message,
                        mIsOnGoing, isContest)
        mFirebaseAnalyticsManager.sendLogEvent(firebaseEventName, bundle)
    }

    override fun onGetConfigsFailure(error: FuelError) {
        dismiss()
    }

    private fun setReportVideo(index: Int) {
        val token = UserLoginManager(mActivity?.baseContext).getAccessToken()
        ReportVideoPresenter(this).reportVideo(mVideoSlug, token, index)
    }

    override fun onReportVideoSuccess() {
        dismiss()
        // The sheet is dismissed before onReported runs.
        mListener.onReported()
    }

    override fun onReportVideoFailure(error: FuelError) {
        dismiss()
    }
}

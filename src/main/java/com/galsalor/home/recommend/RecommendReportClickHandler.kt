/*
 * Runs once a video in the recommend list has been reported. It pauses playback, shows a thanks
 * snackbar and opens a block dialog for the owner of the video at position. It then removes that
 * item from the adapter and, one second later, asks the fragment to snap to position.
 */
package com.galsalor.home.recommend

import android.os.Handler
import android.widget.LinearLayout

import com.galsalor.R
import com.galsalor.block.BlockClickListener
import com.galsalor.block.BlockDialog
import com.galsalor.block.ReportClickListener
import com.galsalor.login.UserLoginManager
import com.galsalor.utils.SnackbarUtils

class RecommendReportClickHandler(
    private val fragment: RecommendVideoFragment,
    private val position: Int
) : ReportClickListener {
    override fun onReported() {
        // Nothing happens if the fragment has no view, since the snackbar needs the rootview found
        // in it.
        val view = fragment.view ?: return
        fragment.mAdapter?.pausePlayer()

        //thank you for report message
        SnackbarUtils().toastRecommendReport(
            fragment.context!!, view.findViewById<LinearLayout>(R.id.rootview),
            fragment.getString(R.string.msg_thanks_report)
        )

        //show block dialog for the reported video
        BlockDialog(
            fragment.context!!, BlockDialog.TYPE_REPORTED_VIDEO, fragment.mVideoList[position].user.id,
            UserLoginManager(fragment.context).accessToken, fragment.mVideoList[position].slug,
            object : BlockClickListener {
                // BlockDialog calls this only after the backend accepted the block; it redraws the
                // whole list.
                override fun onBlockClick() {
                    fragment.mAdapter?.notifyDataSetChanged()
                }
            }
        ).showDialog()

        // The dialog was built first, so it already holds this video's user id and slug when the
        // item is removed.
        fragment.mAdapter?.deleteItem(position)
        // snapView(position) runs 1000 ms later on the looper of the thread that called
        // onReported.
        Handler().postDelayed(
            { fragment.snapView(position) }, 1000
        )
    }
}

/*
 * Handles a report on one video: it pauses playback and opens a block dialog for the video's
 * uploader. It then removes the row. One second later, it snaps the list back to the same index,
 * which now holds the following item.
 */
package com.galsalor.view

import android.os.Handler
import com.galsalor.block.BlockClickListener
import com.galsalor.block.BlockDialog
import com.galsalor.block.ReportClickListener
import com.galsalor.login.UserLoginManager

class ReportClickHandler(private val fragment: ViewVideoFragment, private val position: Int) : ReportClickListener {

    override fun onReported() {
        if (fragment.view == null) return
        fragment.mAdapter?.pausePlayer()

        val blockDialog = BlockDialog(fragment.context!!, BlockDialog.TYPE_REPORTED_VIDEO, fragment.mVideoList[position].user.id, UserLoginManager(fragment.context).getAccessToken(), fragment.mVideoList[position].slug, object : BlockClickListener {
            override fun onBlockClick() {
                fragment.mAdapter?.notifyDataSetChanged()
            }
        })
        blockDialog.showDialog()
        // The list is read for the dialog before this removal, so the user id and slug belong to
        // the reported video.
        fragment.mAdapter?.deleteItem(position)
        // Snap to the position again once the removed item is gone
        val handler = Handler()
        handler.postDelayed(object: Runnable {
            override fun run() {
                fragment.snapView(position)
            }
        }, 1000)
    }
}

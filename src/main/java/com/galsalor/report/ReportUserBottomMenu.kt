/*
 * Wraps one bottom sheet dialog, inflated once at construction from the report-user layout, so
 * show and dismiss reuse the same dialog.
 */
package com.galsalor.report

import android.app.Activity
import android.support.design.widget.BottomSheetDialog
import android.view.View
import android.widget.TextView
import com.galsalor.R
import com.galsalor.block.BlockClickListener

class ReportUserBottomMenu(activity: Activity, val mListener: BlockClickListener) {
    lateinit var mDialog: BottomSheetDialog

    init {
        initial(activity)
    }

    private fun initial(activity: Activity) {
        mDialog = BottomSheetDialog(activity, R.style.CustomBottomSheetDialog)
        val view: View? = activity.layoutInflater.inflate(R.layout.layout_bottom_report_user, null)

        mDialog.setContentView(view)

        val menuBlockUser: TextView? = mDialog.findViewById(R.id.menu_block_user)
        // If the layout has no such view, no listener is attached; on tap the sheet closes before
        // onBlockClick is called.
        menuBlockUser?.setOnClickListener {
            dismiss()
            mListener.onBlockClick()
        }
    }

    fun show() {
        mDialog.show()
    }

    fun dismiss() {
        mDialog.dismiss()
    }
}

/*
 * Wraps a bottom sheet dialog that lists banks to choose from. The constructor inflates the sheet
 * layout and sets up its RecyclerView with a vertical LinearLayoutManager and a BankListAdapter.
 * After that, show and dismiss only toggle a dialog that is already built, and taps reach the
 * caller through BankListBottomListener.
 */
package com.galsalor.user.verify

import android.app.Activity
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.galsalor.R
import com.galsalor.model.BankListItem
import java.util.ArrayList

class BankListBottomMenu(activity: Activity, val mListener: BankListBottomListener, val mItems: ArrayList<BankListItem>) {

    /**
     * Assigned during init, so it is set before show or dismiss can run.
     */
    lateinit var mDialog: BottomSheetDialog

    init {
        initial(activity)
    }

    private fun initial(activity: Activity) {

        mDialog = BottomSheetDialog(activity, R.style.CustomBottomSheetDialog)
        // Inflated with a null parent because the dialog's setContentView supplies the container.
        val view = activity.layoutInflater.inflate(R.layout.layout_bottom_bank_list, null)
        mDialog.setContentView(view)

        // If the RecyclerView is not found, the safe call skips setup and the list gets no layout
        // manager or adapter, with no error raised.
        mDialog.findViewById<RecyclerView>(R.id.recyclerViewBankList)?.also {

            it.layoutManager = LinearLayoutManager(activity,
                    LinearLayoutManager.VERTICAL, false)

            val adapter = BankListAdapter(mItems, mListener)
            it.adapter = adapter
        }
    }

    fun show() {
        mDialog.show()
    }

    fun dismiss() {
        mDialog.dismiss()
    }

    interface BankListBottomListener {

        fun getBankNameAndIcon(item: BankListItem)
    }
}

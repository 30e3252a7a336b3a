/*
 * Wraps a plain Dialog that asks the user to confirm sending data again, with a message chosen by
 * isSensitiveCase. showDialog creates the dialog, sizes and centres its window, and calls
 * setDialog to fill the text and wire the buttons before showing it.
 */
package com.galsalor.user.verify

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.galsalor.R

class ResentVerifyDialog(val context: Context?, val mListener: ResentVerifyListener, private val isSensitiveCase : Boolean) {

    /**
     * lateinit: reading dialog before showDialog has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dialog: Dialog

    fun showDialog() {
        dialog = Dialog(context)
        dialog.setContentView(R.layout.layout_popup_resent_verify)
        val window = dialog.window
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        window.setGravity(Gravity.CENTER)
        window.setBackgroundDrawableResource(R.color.bg_popup_transparent)
        setDialog()
        dialog.show()
    }

    private fun setDialog() {
        val textMsgCase = dialog.findViewById<TextView>(R.id.textMsgCase)
        val buttonSave = dialog.findViewById<TextView>(R.id.buttonSaveData)
        val buttonClose = dialog.findViewById<TextView>(R.id.textResentVerifyClose)

        // true shows the account-number-change message and false the resend message. A null
        // context makes the text null.
        textMsgCase.text = if (isSensitiveCase) context?.getString(R.string.msg_popup_change_acc_no) else context?.getString(R.string.msg_popup_verify_resent)

        buttonSave.setOnClickListener {
            // Dismissing first means the dialog is already closing when the listener's resentData
            // runs.
            dialog.dismiss()
            mListener.resentData()
        }
        buttonClose.setOnClickListener {
            dialog.dismiss()
        }
    }

    interface ResentVerifyListener {
        fun resentData()
    }
}

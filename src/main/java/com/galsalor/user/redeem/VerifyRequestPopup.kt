/*
 * Dialog about the account verification that a redeem needs: a title, a message and one action
 * button, whose texts the caller gives. The button calls onVerifyAccount; the close button and the
 * back key call onBackToOption. Either way the dialog closes first.
 */
package com.galsalor.user.redeem

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.galsalor.R

class VerifyRequestPopup(context: Context,
                         private val title: String,
                         private val message: String,
                         private val button: String,
                         private val listener: VerifyAccountListener) {

    private val mDialog = Dialog(context)

    fun showDialog() {
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mDialog.setContentView(R.layout.popup_verify_request)
        mDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        mDialog.findViewById<TextView>(R.id.textTitleVerifyRequest).text = title
        mDialog.findViewById<TextView>(R.id.textMessageVerifyRequest).text = message
        mDialog.findViewById<Button>(R.id.buttonVerifyRequest).apply {
            text = button
            setOnClickListener {
                mDialog.dismiss()
                listener.onVerifyAccount()
            }
        }
        mDialog.findViewById<ImageView>(R.id.buttonCloseVerifyRequest).setOnClickListener {
            mDialog.cancel()
        }
        // Cancelled by the close button or the back key
        mDialog.setOnCancelListener {
            listener.onBackToOption()
        }
        mDialog.show()
    }

    interface VerifyAccountListener {
        fun onVerifyAccount()

        fun onBackToOption()
    }
}

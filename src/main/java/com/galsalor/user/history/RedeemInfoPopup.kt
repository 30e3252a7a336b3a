/*
 * Builds and shows a full-screen dialog from layout_popup_redeem_info on a transparent-colored
 * background, and its confirm button closes it.
 */
package com.galsalor.user.history

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.galsalor.R

class RedeemInfoPopup (val context: Context) {

    fun showDialog() {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.layout_popup_redeem_info)

        val window = dialog.window
        // MATCH_PARENT in both directions stretches the window across the screen, so the
        // background color covers everything behind the centered content.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window.setGravity(Gravity.CENTER)
        window.setBackgroundDrawableResource(R.color.bg_popup_transparent)

        dialog.findViewById<TextView>(R.id.buttonConfirm)
                .setOnClickListener {
                    dialog.dismiss()
                }

        dialog.show()
    }
}

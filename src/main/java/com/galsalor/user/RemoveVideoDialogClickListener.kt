/*
 * Click listener that only dismisses the dialog it was built with.
 */
package com.galsalor.user

import android.app.Dialog
import android.view.View

class RemoveVideoDialogClickListener(private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(view: View?) {
        dialog.dismiss()
    }

}

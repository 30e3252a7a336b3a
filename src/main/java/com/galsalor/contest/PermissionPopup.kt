/*
 * Full-screen dialog shown when the camera, microphone or storage permission was refused: it tells
 * the user that recording needs all three. A close button dismisses it.
 */
package com.galsalor.contest

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import com.galsalor.R

class PermissionPopup : DialogFragment() {

    companion object {
        fun newInstance(): PermissionPopup {
            return PermissionPopup()
        }
    }

    override fun onStart() {
        super.onStart()
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.popup_permission, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawableResource(R.color.bg_popup_transparent)

        view.findViewById<ImageView>(R.id.buttonClosePermission).setOnClickListener {
            dismiss()
        }
    }
}

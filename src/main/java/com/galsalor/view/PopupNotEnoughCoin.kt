/*
 * Full-screen dialog shown when the user has too few coins to send a shake. A close button
 * dismisses it.
 */
package com.galsalor.view

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import com.galsalor.R

class PopupNotEnoughCoin : DialogFragment() {

    companion object {
        /**
         * Takes no arguments, so the dialog needs nothing in its argument bundle.
         */
        fun newInstance(): PopupNotEnoughCoin {
            return PopupNotEnoughCoin()
        }
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart, once the dialog's window exists, to stretch it over the whole screen;
        // window!! throws if the dialog has none.
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.popup_not_enough_coin, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The window's default background gives way to the bg_popup_transparent color.
        dialog.window!!.setBackgroundDrawableResource(R.color.bg_popup_transparent)

        // Tapping the close image calls dismiss(), which closes the dialog and removes the
        // fragment.
        view.findViewById<ImageView>(R.id.buttonCloseNotEnoughCoin).setOnClickListener {
            dismiss()
        }
    }
}

/*
 * Full-screen dialog that shows one of three messages about a clip, chosen by an integer case.
 * newInstance stores the case in the arguments. onViewCreated reads the case back, styles the
 * dialog window and fills the text for that case, and a close button dismisses the dialog. onStart
 * repeats the match-parent layout on the window once the dialog is showing.
 */
package com.galsalor.camera

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.galsalor.R

class PopupClipError : DialogFragment() {

    companion object {
        /**
         * Case codes passed to newInstance and matched in onViewCreated. Any other value leaves
         * the layout's default text.
         */
        const val POPUP_TIME_MINIMUM = 1

        const val POPUP_TIME_MAXIMUM = 2

        const val POPUP_VIDEO_ERROR = 3

        fun newInstance(popupCase: Int): PopupClipError {
            val popupClipError = PopupClipError()
            val bundle = Bundle()
            // Kept in the arguments so the case survives recreation, which uses the no-argument
            // constructor.
            bundle.putInt(ARG_KEY_POPUP, popupCase)
            popupClipError.arguments = bundle
            return popupClipError
        }

        const val ARG_KEY_POPUP = "time_popup:case"


    }

    /**
     * Stays 0 until onViewCreated reads the arguments, and 0 matches no case.
     */
    private var mPopupCase: Int = 0

    override fun onStart() {
        super.onStart()

        val dialog = getDialog()
        // After the dialog starts its window fills the screen in both directions.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_popup_upload_time_limit, container)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE)
        val dialog = getDialog()
        val window = dialog.getWindow()
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        // Replaces the window's default background with the bg_popup_transparent color.
        window.setBackgroundDrawableResource(R.color.bg_popup_transparent)

        setStyle(DialogFragment.STYLE_NO_INPUT, android.R.style.Theme)

        // Throws if the fragment was created without arguments, since only newInstance sets them.
        mPopupCase = arguments!!.getInt(ARG_KEY_POPUP)
        when (mPopupCase) {
            POPUP_TIME_MINIMUM -> {
                val text: TextView = getView()!!.findViewById(R.id.timeLimitText)
                text.setText(getString(R.string.msg_time_minimum))
            }
            POPUP_TIME_MAXIMUM -> {
                val text: TextView = getView()!!.findViewById(R.id.timeLimitText)
                text.setText(getString(R.string.msg_time_limit))
            }
            // Hides the title and reuses the time-limit text view for the cannot-play message.
            POPUP_VIDEO_ERROR -> {
                val text: TextView = getView()!!.findViewById(R.id.titleText)
                text.visibility = View.GONE
                val text2: TextView = getView()!!.findViewById(R.id.timeLimitText)
                text2.setText(getString(R.string.title_cannot_play))
            }
        }

        val btnClose: ImageView = getView()!!.findViewById(R.id.buttonClose)
        // The close button is the only control this code gives for dismissing the dialog.
        btnClose.setOnClickListener {
            dismiss()
        }

    }


}

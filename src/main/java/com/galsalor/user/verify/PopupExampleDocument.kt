/*
 * Shows a full-screen dialog with a sample picture and a caption for one of two document kinds,
 * chosen by an int given to newInstance. newInstance stores the type in the arguments bundle.
 * onViewCreated reads the type back, removes the title, makes the window fill the screen with a
 * transparent tint, wires the close button, and picks the image and caption. onStart sets the
 * full-screen size again.
 */
package com.galsalor.user.verify

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import com.galsalor.R

class PopupExampleDocument : DialogFragment() {

    override fun onStart() {
        super.onStart()
        // onStart runs each time the dialog becomes visible, so the window is sized to match the
        // parent on every show, not only at view creation.
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_popup_document, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.window!!
                .setBackgroundDrawableResource(R.color.bg_popup_transparent)
        setStyle(DialogFragment.STYLE_NO_INPUT, android.R.style.Theme)

        this.view!!.findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            dismiss()
        }

        // arguments?.getInt gives null when there are no arguments. Null, or any value other than
        // 0 or 1, matches no branch and leaves the layout's default image and caption. For
        // example, newInstance(1) stores 1 under "popup:type" and selects the book bank branch.
        when (arguments?.getInt(BUNDLE_TYPE)) {
            POPUP_NATIONAL_CARD -> {
                this.view!!.findViewById<ImageView>(R.id.imageSampleDocument)
                        .setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.artboard_national_card))
                this.view!!.findViewById<TextView>(R.id.textDocumentType).text  = getString(R.string.msg_document_national_card)
            }
            POPUP_BOOK_BANK -> {
                this.view!!.findViewById<ImageView>(R.id.imageSampleDocument)
                        .setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.artboard_book_bank))
                this.view!!.findViewById<TextView>(R.id.textDocumentType).text  = getString(R.string.msg_document_book_bank)
            }
        }
    }

    companion object {
        /**
         * Bundle key shared by newInstance and onViewCreated; both must use the same string.
         */
        const val BUNDLE_TYPE = "popup:type"
        const val POPUP_NATIONAL_CARD = 0
        const val POPUP_BOOK_BANK = 1
        /**
         * The type goes into arguments rather than a field because the framework restores
         * arguments when it re-creates the fragment.
         */
        fun newInstance(type: Int): PopupExampleDocument {
            val fragment = PopupExampleDocument()

            val args = Bundle()
            args.putInt(BUNDLE_TYPE, type)
            fragment.arguments = args

            return fragment
        }
    }
}

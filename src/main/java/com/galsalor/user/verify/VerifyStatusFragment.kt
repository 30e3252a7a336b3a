/*
 * Shows the verification status screen for a VerifyData passed through fragment arguments.
 * newInstance packs the data and an edit flag into a Bundle, and onViewCreated reads the data
 * back. Unless the status is "NO", showVerifyStatus sets the icon, the title, the message text and
 * the colors for PENDING, CONFIRM or REJECT. A rejection lists its reasons one per line and shows
 * the edit button only when the flag was set; that button opens VerifyActivity. Any other status
 * leaves the layout as inflated.
 */
package com.galsalor.user.verify

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.galsalor.R
import com.galsalor.model.VerifyData
import kotlinx.android.synthetic.main.fragment_verify_status.view.*

class VerifyStatusFragment: Fragment() {
    companion object {
        private const val BUNDLE_VERIFY_DATA = "verify_data"
        private const val BUNDLE_EDIT_DATA = "edit_data"

        /**
         * isShowEditData defaults to false and is read only in the REJECT branch.
         */
        fun newInstance(data: VerifyData, isShowEditData: Boolean = false): VerifyStatusFragment {
            val fragment = VerifyStatusFragment()
            val bundle = Bundle()
            bundle.putParcelable(BUNDLE_VERIFY_DATA, data)
            bundle.putBoolean(BUNDLE_EDIT_DATA, isShowEditData)
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_verify_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The arguments must hold the parcelable stored by newInstance; a fragment built any other
        // way throws here.
        val data: VerifyData = arguments?.getParcelable(BUNDLE_VERIFY_DATA) ?: throw TypeCastException("null cannot be cast to non-null type com.galsalor.model.VerifyData")

        // The "NO" status skips all styling, so the inflated layout defaults stay visible.
        if (data.status != "NO") {
            showVerifyStatus(data)
        }
    }

    private fun showVerifyStatus(data: VerifyData) {
        // A status that matches none of the three strings falls through and changes nothing.
        when(data.status) {
            "PENDING" -> {
                view!!.iconStatus.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_waiting))
                view!!.textStatusTitle.apply {
                    text = getString(R.string.title_status_warning)
                    setTextColor(ContextCompat.getColor(context, R.color.verify_warning_status))
                }
                view!!.textStatusMsg.apply {
                    text = getString(R.string.msg_status_warning)
                    setTextColor(ContextCompat.getColor(context, R.color.verify_warning_status))
                }
            }

            "CONFIRM" -> {
                view!!.iconStatus.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_complete))
                view!!.textStatusTitle.apply {
                    text = getString(R.string.title_status_pass)
                    setTextColor(ContextCompat.getColor(context, R.color.ss_green))
                }

                // CONFIRM hides the message view completely instead of filling it.
                view!!.textStatusMsg.visibility = View.GONE
            }

            "REJECT" -> {
                view!!.iconStatus.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_reject))
                view!!.textStatusTitle.apply {
                    text = getString(R.string.title_status_reject)
                    setTextColor(ContextCompat.getColor(context, R.color.verify_reject_status))
                }
                view!!.textStatusMsg.apply {
                    text = ""
                    // A newline follows every reason except the last, so ["A","B","C"] becomes
                    // "A\nB\nC". An empty list leaves the text empty.
                    for ((idx, reason) in data.message.withIndex()) {
                        text = text.toString() + reason
                        if (idx < data.message.size - 1) text = text.toString() + "\n"
                    }
                    setTextColor(ContextCompat.getColor(context, R.color.verify_reject_status))
                }

                // button
                view!!.buttonEditData.apply {
                    // The flag stored by newInstance decides whether the rejected user sees the
                    // edit button at all.
                    visibility = if (arguments?.getBoolean(BUNDLE_EDIT_DATA) ?: throw TypeCastException("null cannot be cast to non-null type kotlin.Boolean")) View.VISIBLE else View.GONE
                }

                // The listener is attached even when the button is GONE; a GONE view receives no
                // clicks.
                view!!.buttonEditData.setOnClickListener {
                    startActivity(Intent(it.context, VerifyActivity::class.java))
                }
            }
        }
    }
}

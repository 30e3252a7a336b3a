/*
 * Shows the result screen after a verification request, based on the VerifyData status and a
 * resent flag passed through newInstance. onViewCreated reads both from the arguments. For
 * "PENDING" it shows a smile icon, the sent or resent texts, and an OK button that goes back. For
 * "NO" it shows a no-verify icon and relabels the button to open VerifyActivity. The status
 * strings come from VerifyDetailFragment's constants.
 */
package com.galsalor.user.verify

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.galsalor.R
import com.galsalor.model.VerifyData
import kotlin.TypeCastException

class SubmitVerifyFragment: Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_verify_send, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing data argument throws TypeCastException, so this fragment must be built through
        // newInstance.
        val data = arguments?.getParcelable<VerifyData>(BUNDLE_VERIFY_DATA) ?: throw TypeCastException(
            "null cannot be cast to non-null type com.galsalor.model.VerifyData")

        val status = data.status
        // getBoolean gives false when the key is absent. resent is null only when arguments is
        // null, and in that case the line above has already thrown, so resent!! below cannot fail.
        val resent = arguments?.getBoolean(BUNDLE_RESENT)

        // Only "PENDING" and "NO" are handled. "CONFIRM", "REJECT" or any other status matches no
        // branch, leaving the layout defaults and an OK button with no listener.
        when (status) {
            VerifyDetailFragment.VERIFY_PENDING -> {
                this.view!!.findViewById<ImageView>(R.id.imageStatusIcon)
                    .setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_smile))
                if (resent!!) {
                    this.view!!.findViewById<TextView>(R.id.textStatusTitle).text =
                        getString(R.string.title_status_resent)
                    this.view!!.findViewById<TextView>(R.id.textStatusDescription).text =
                        getString(R.string.msg_status_resent)
                }
                else {
                    this.view!!.findViewById<TextView>(R.id.textStatusTitle).text =
                        getString(R.string.title_status_sent)
                    this.view!!.findViewById<TextView>(R.id.textStatusDescription).text =
                        getString(R.string.msg_status_sent)
                }

                this.view!!.findViewById<Button>(R.id.buttonOkay).apply {
                    setOnClickListener {
                        // Hands control to the host activity's back handling. In VerifyActivity
                        // this also plays the slide-out animation.
                        activity?.onBackPressed()
                    }
                }
            }

            VerifyDetailFragment.VERIFY_NO -> {
                this.view!!.findViewById<ImageView>(R.id.imageStatusIcon)
                    .setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_no_verify))
                this.view!!.findViewById<TextView>(R.id.textStatusTitle).text =
                    getString(R.string.title_status_no)
                this.view!!.findViewById<TextView>(R.id.textStatusDescription).text =
                        getString(R.string.msg_status_no)

                this.view!!.findViewById<Button>(R.id.buttonOkay).apply {
                    text = getString(R.string.msg_user_verity)
                    setOnClickListener {
                        // Starts a new VerifyActivity on top of the current one instead of
                        // returning to an existing one.
                        startActivity(Intent(this.context, VerifyActivity::class.java))
                    }
                }
            }
        }
    }

    companion object {
        private const val BUNDLE_VERIFY_DATA = "verify_data"
        private const val BUNDLE_RESENT = "bundle:resent"
        /**
         * resent defaults to false, so newInstance(data) shows the "sent" texts when the status is
         * pending.
         */
        fun newInstance(data: VerifyData, resent: Boolean = false): SubmitVerifyFragment {
            val fragment = SubmitVerifyFragment()

            val args = Bundle()
            args.putParcelable(BUNDLE_VERIFY_DATA, data)
            args.putBoolean(BUNDLE_RESENT, resent)
            fragment.arguments = args

            return fragment
        }
    }
}

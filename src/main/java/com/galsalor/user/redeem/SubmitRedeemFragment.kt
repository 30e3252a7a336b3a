/*
 * Shows the success screen after a redeem, reusing the verify-sent layout with the redeem success
 * message. Its one button replaces the container with a RedeemFragment created with "CONFIRM",
 * then triggers back.
 */
package com.galsalor.user.redeem

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.galsalor.R

class SubmitRedeemFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_verify_send, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val textDescription = view.findViewById<TextView>(R.id.textStatusDescription)
        textDescription.text = getString(R.string.msg_popup_success_redeem)

        val btnOkay = view.findViewById<Button>(R.id.buttonOkay)
        btnOkay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The listener captures the savedInstanceState from view creation. After a state
                // restore, the click skips the replace and only goes back.
                if (savedInstanceState == null) {
                    fragmentManager!!.beginTransaction().replace(R.id.container, RedeemFragment.newInstance("CONFIRM")).commit()
                }
                activity?.onBackPressed()
            }
        })
    }

}

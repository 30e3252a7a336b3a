/*
 * Shows the confirmation step of a redeem: the shake cost and reward value from the arguments,
 * plus the user's verified name, bank account and bank icon fetched by VerifyPresenter. Pressing
 * submit sends the redeem through RedeemPresenter with the stored access token. This fragment is
 * the listener for both presenters, so every result arrives through its callbacks. Each callback
 * first checks that the view still exists, because a response can come back after the view is
 * gone. A successful redeem swaps in SubmitRedeemFragment, and a failed one shows a snackbar.
 */
package com.galsalor.user.redeem

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.R
import com.galsalor.login.UserLoginManager
import com.galsalor.model.VerifyData
import com.galsalor.user.verify.VerifyPresenter
import com.galsalor.utils.BankListVerify
import com.galsalor.utils.SnackbarUtils
import com.galsalor.utils.TextUtils

class RedeemSubmitFragment : Fragment(), VerifyPresenter.GetVerifyListener, RedeemPresenter.RedeemListener {

    /**
     * Read once in onViewCreated and reused for the verify request and for each submit, so a
     * submit uses the token that was present when the view was built.
     */
    private lateinit var mAccessToken: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_redeem_submit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If arguments were never set, as newInstance does, these are null and the !! below throw.
        // A missing key with arguments present gives 0 instead.
        val currentShakes = arguments?.getInt(BUNDLE_SHAKES)
        val rewardValue = arguments?.getInt(BUNDLE_VALUES)

        view.findViewById<TextView>(R.id.textUsedShakes).text = TextUtils().convertNumberToString(currentShakes!!)
        view.findViewById<TextView>(R.id.textGetBaht).text = TextUtils().convertNumberToString(rewardValue!!)

        mAccessToken = UserLoginManager(context).getAccessToken()
        VerifyPresenter().getVerifyAccount(this, mAccessToken)

        view.findViewById<Button>(R.id.buttonSubmitRedeem).setOnClickListener {
            // The type is read from the arguments at click time. Each click builds a new
            // RedeemPresenter and sends one request.
            RedeemPresenter(this).submitRedeem(mAccessToken, arguments?.getString(BUNDLE_TYPE)!!, currentShakes, rewardValue)
        }
    }

    override fun getVerifyDataSuccess(data: VerifyData) {
        if (view == null) return
        view!!.findViewById<TextView>(R.id.textName).text = data.name
        view!!.findViewById<TextView>(R.id.textBankAccount).text = data.bankAccountNumber
        BankListVerify(context!!).setBankIcon(data.bank.name, view!!.findViewById<ImageView>(R.id.imageBankIcon))
    }

    override fun getVerifyDataFailure(error: FuelError) {
        if (view == null) return
        // Only 490 and 491 open a VerifyRequestPopup, and any other status shows nothing. On 490,
        // both popup actions go back.
        if (error.response.statusCode == 490) {
            VerifyRequestPopup(context!!,
                    getString(R.string.title_popup_not_enough_shake),
                    getString(R.string.msg_popup_not_enough_shake),
                    getString(R.string.action_go_redeem), object : VerifyRequestPopup.VerifyAccountListener {
                override fun onVerifyAccount() {
                    activity?.onBackPressed()
                }

                override fun onBackToOption() {
                    activity?.onBackPressed()
                }
            }).showDialog()
        } else if (error.response.statusCode == 491) {
            // On 491, the main action finishes the whole activity, while the other action only
            // goes back.
            VerifyRequestPopup(context!!,
                    getString(R.string.title_popup_request_verify),
                    getString(R.string.msg_popup_request_pending),
                    getString(R.string.action_popup_pending), object : VerifyRequestPopup.VerifyAccountListener {
                override fun onVerifyAccount() {
                    activity?.finish()
                }

                override fun onBackToOption() {
                    activity?.onBackPressed()
                }
            }).showDialog()
        }
    }

    override fun onRedeemSuccess() {
        if (view != null) {
            // Replaces this fragment in R.id.container without adding the transaction to the back
            // stack.
            fragmentManager!!.beginTransaction().replace(R.id.container, SubmitRedeemFragment()).commit()
        }
    }

    override fun onRedeemFailure(error: FuelError) {
        val view = view ?: return
        SnackbarUtils().toastSnackbar(context!!, view, getString(R.string.msg_failure_data))
    }

    companion object {
        private val BUNDLE_TYPE = "redeem:type"
        private val BUNDLE_POSITION = "redeem:position"
        private val BUNDLE_SHAKES = "redeem:shakes"
        private val BUNDLE_VALUES = "redeem:values"

        /**
         * onViewCreated reads type, shakes and value from the bundle built here.
         */
        fun newInstance(type: String, position: Int, shakes: Int, value: Int): RedeemSubmitFragment {
            val fragment = RedeemSubmitFragment()
            val bundle = Bundle()
            bundle.putString(BUNDLE_TYPE, type)
            bundle.putInt(BUNDLE_POSITION, position)
            bundle.putInt(BUNDLE_SHAKES, shakes)
            bundle.putInt(BUNDLE_VALUES, value)
            fragment.arguments = bundle
            return fragment
        }
    }
}

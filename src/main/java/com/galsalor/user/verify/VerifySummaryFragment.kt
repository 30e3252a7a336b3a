/*
 * Fills the verification summary layout from the VerifyData that newInstance puts into the
 * fragment arguments. The bank name, account number, identification number, real name, phone and
 * email are copied straight into text views. A status of "NO" leaves every field as inflated. The
 * bank icon is chosen from the bank name.
 */
package com.galsalor.user.verify

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.galsalor.R
import com.galsalor.model.VerifyData
import com.galsalor.utils.BankListVerify
import kotlinx.android.synthetic.main.fragment_verify_summary.view.*

class VerifySummaryFragment: Fragment() {
    private var mBundle: Bundle? = null

    companion object {
        private const val BUNDLE_VERIFY_DATA = "verify_data"

        fun newInstance(data: VerifyData): VerifySummaryFragment {
            val fragment = VerifySummaryFragment()
            val bundle = Bundle()
            bundle.putParcelable(BUNDLE_VERIFY_DATA, data)
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_verify_summary, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mBundle = savedInstanceState

        // This throws unless the fragment was created through newInstance with its parcelable set.
        val data: VerifyData = arguments?.getParcelable(BUNDLE_VERIFY_DATA) ?: throw TypeCastException("null cannot be cast to non-null type com.galsalor.model.VerifyData")

        if (data.status != "NO")
            showVerifyData(data)
    }

    private fun showVerifyData(data: VerifyData) {
        // bank
        view!!.textUserBankName.text = data.bank.name
        // context!! and view!! require the fragment to be attached and its view to exist, which
        // holds when this is called from onViewCreated.
        BankListVerify(context!!).setBankIcon(data.bank.name, view!!.imageBankIcon)

        // bank account
        view!!.textUserBankAccount.text = data.bankAccountNumber

        // nation card id
        view!!.textUserNationCardId.text = data.identificationNumber

        // real name
        view!!.textUserRealName.text = data.name

        // mobile number
        view!!.textUserMobile.text = data.cellphone

        // email address
        view!!.textUserEmail.text = data.email
    }
}

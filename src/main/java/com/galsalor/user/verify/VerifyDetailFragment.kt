/*
 * Shows the verification detail page for one VerifyData passed through newInstance. When the
 * status is not "NO", it fills the layoutStatus and layoutSummary containers with a status
 * fragment and a summary fragment. The companion also holds the status strings that other screens
 * compare against data.status.
 */
package com.galsalor.user.verify

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galsalor.R
import com.galsalor.model.VerifyData
import kotlin.TypeCastException

class VerifyDetailFragment: Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_verify_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing data argument throws TypeCastException, so this fragment must be created
        // through newInstance.
        val data = arguments?.getParcelable<VerifyData>(BUNDLE_VERIFY_DATA)?: throw TypeCastException(
                "null cannot be cast to non-null type com.galsalor.model.VerifyData")

        // For status "NO" neither child fragment is added, and both containers stay as the layout
        // defines them.
        if (data.status != VERIFY_NO) {

            // Only on first creation; after re-creation the fragment manager restores the children
            // it already holds. The transactions use this fragment's child manager, since the
            // containers lie in its view.
            if (savedInstanceState == null) {
                childFragmentManager
                        .beginTransaction()
                        .replace(R.id.layoutStatus, VerifyStatusFragment.newInstance(data, true))
                        .commit()
            }

            if (savedInstanceState == null) {
                childFragmentManager
                        .beginTransaction()
                        .replace(R.id.layoutSummary, VerifySummaryFragment.newInstance(data))
                        .commit()
            }
        }
    }

    companion object {
        private const val BUNDLE_VERIFY_DATA = "verify_data"
        /**
         * Raw status values matched against VerifyData.status, for example "PENDING" picks the
         * sent or resent screen in SubmitVerifyFragment.
         */
        const val VERIFY_COMPLETE = "CONFIRM"
        const val VERIFY_PENDING = "PENDING"
        const val VERIFY_REJECT = "REJECT"
        const val VERIFY_NO = "NO"
        fun newInstance(data: VerifyData): VerifyDetailFragment {
            val fragment = VerifyDetailFragment()

            val args = Bundle()
            args.putParcelable(BUNDLE_VERIFY_DATA, data)
            fragment.arguments = args

            return fragment
        }
    }

}

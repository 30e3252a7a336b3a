/*
 * Shows the user's shake balance and a grid of cash rewards, then routes a tap on a reward
 * according to the verify status passed in. The flow is chained: the profile is fetched first, and
 * only after it loads are the rewards requested. This order ensures the balance is known before
 * the reward adapter is built. Tapping a reward either opens the submit screen or shows a
 * verification popup. Failure callbacks leave the screen as it is.
 */
package com.galsalor.user.redeem

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.R
import com.galsalor.login.UserLoginManager
import com.galsalor.model.RedeemReward
import com.galsalor.model.UserProfile
import com.galsalor.user.UserProfileListener
import com.galsalor.user.UserProfilePresenter
import com.galsalor.user.verify.VerifyActivity
import com.galsalor.utils.TextUtils

class RedeemFragment : Fragment(), RedeemRewardPresenter.GetRewardListener,
        RewardAdapter.RewardListener, UserProfileListener {

    companion object {
        private const val BUNDLE_VERIFY_STATUS = "verify:status"

        /**
         * Stores the status in the fragment arguments so that gotoRedeemReward can read it later.
         */
        fun newInstance(status: String): RedeemFragment {
            return RedeemFragment().apply {
                arguments = Bundle().apply {
                    putString(BUNDLE_VERIFY_STATUS, status)
                }
            }
        }
    }

    /**
     * Assigned only in getRewardSuccess; gotoRedeemReward reads it, and that callback comes from
     * the adapter created right after the assignment.
     */
    private lateinit var mType: String
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mTextShakes: TextView
    /**
     * Stays 0 until the profile loads, and is then handed to RewardAdapter.
     */
    private var mCurrentShakes: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_redeem, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mRecyclerView = view.findViewById(R.id.recyclerView)
        mTextShakes = view.findViewById(R.id.textTotalShakes)

        // The stored access token authorizes the profile request.
        val accessToken = UserLoginManager(context).getAccessToken()

        UserProfilePresenter(this)
                .getUserProfile(accessToken)
    }

    override fun onLoadUserProfileSuccess(profile: UserProfile) {
        mCurrentShakes = profile.currentShakes
        mTextShakes.text = TextUtils().convertNumberToString(mCurrentShakes)

        // Requested from inside the profile callback, so the adapter built in getRewardSuccess
        // receives the loaded balance.
        RedeemRewardPresenter(this)
                .getRedeemReward()
    }

    override fun onLoadUserProfileFailure(error: FuelError) {
    }

    override fun getRewardSuccess(reward: RedeemReward) {
        // Two columns that scroll vertically.
        val layoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        mRecyclerView.layoutManager = layoutManager

        mType = reward.cash.type
        // Only the cash items are listed, and their type is kept in mType for the submit screen.
        val adapter = RewardAdapter(reward.cash.items, this, mCurrentShakes)
        mRecyclerView.isNestedScrollingEnabled = false
        mRecyclerView.adapter = adapter
        mRecyclerView.onFlingListener = null
        adapter.notifyDataSetChanged()
    }

    override fun getRewardFailure(error: FuelError) {
    }

    override fun gotoRedeemReward(position: Int, shakes: Int, value: Int) {
        // A null or unknown status, for example a missing argument, falls to the else branch and
        // shows the pending popup.
        when (arguments?.getString(BUNDLE_VERIFY_STATUS)) {
            "CONFIRM" -> {
                // Uses add, not replace, so this fragment stays underneath; addToBackStack lets
                // back remove the submit screen and return here.
                fragmentManager!!
                        .beginTransaction()
                        .add(R.id.container, RedeemSubmitFragment.newInstance(mType, position, shakes, value))
                        .addToBackStack(null)
                        .commit()
            }

            "NO", "REJECT" -> {
                VerifyRequestPopup(context!!,
                        title = getString(R.string.title_popup_request_verify),
                        message = getString(R.string.msg_popup_request_verify),
                        button = getString(R.string.action_popup_verify),
                        listener = object:VerifyRequestPopup.VerifyAccountListener {
                            // Starts the verify flow as a separate activity.
                            override fun onVerifyAccount() {
                                // Open Verify request
                                startActivity(Intent(
                                        this@RedeemFragment.context,
                                        VerifyActivity::class.java))
                            }

                            // Leaves the screen through the host activity's back handling.
                            override fun onBackToOption() {
                                // Back to previous fragment
                                activity?.onBackPressed()
                            }
                        })
                        .showDialog()
            }
            else -> {
                VerifyRequestPopup(context!!,
                        title = getString(R.string.title_popup_request_verify),
                        message = getString(R.string.msg_popup_request_pending),
                        button = getString(R.string.action_popup_pending),
                        listener = object:VerifyRequestPopup.VerifyAccountListener {
                            override fun onVerifyAccount() {

                            }

                            override fun onBackToOption() {
                                // Back to previous fragment
                                activity?.onBackPressed()
                            }
                        })
                        .showDialog()
            }
        }

    }

}

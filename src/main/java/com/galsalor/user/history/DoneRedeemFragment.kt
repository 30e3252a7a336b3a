/*
 * Shows the completed-redeem history tab. Once its view exists, it reads the stored access token,
 * asks HistoryRedeemPresenter for done redemptions, and renders the list that comes back. The
 * fragment is its own listener, so results arrive in onGetHistorySuccess or onGetHistoryFailure.
 * Those methods either switch between an empty-state layout and a RecyclerView or show a snackbar.
 */
package com.galsalor.user.history

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.R
import com.galsalor.login.UserLoginManager
import com.galsalor.model.History
import com.galsalor.utils.SnackbarUtils

class DoneRedeemFragment: Fragment(), HistoryRedeemPresenter.HistoryRedeemListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_history_detail_redeem, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This runs on every view creation, so a rebuilt view starts a fresh request with a new
        // presenter.
        val accessToken = UserLoginManager(context)
                .accessToken

        HistoryRedeemPresenter(this)
                .getHistoryRedeemDone(accessToken)
    }

    override fun onGetHistorySuccess(data: ArrayList<History>) {
        // The response is asynchronous and may arrive after the view is destroyed, so returning
        // here keeps the view!! calls below from throwing.
        if (view == null) return
        // After a result, only one of layoutNoRedeem and the RecyclerView is visible: the message
        // for zero items, the list otherwise.
        if (data.size == 0) {
            view!!.findViewById<View>(R.id.layoutNoRedeem).visibility = View.VISIBLE
            view!!.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        } else {
            view!!.findViewById<View>(R.id.layoutNoRedeem).visibility = View.GONE
            view!!.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE

            val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager

            // TYPE_REDEEM_DONE is the only difference from the setup in PendingRedeemFragment,
            // which inflates the same layout.
            val adapter = RedeemItemAdapter(data, RedeemItemAdapter.TYPE_REDEEM_DONE)
            view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            // Drop any fling handler so the list scrolls normally
            view!!.findViewById<RecyclerView>(R.id.recyclerView).onFlingListener = null

            // The adapter is brand new and already holds the data.
            adapter.notifyDataSetChanged()
        }
    }

    override fun onGetHistoryFailure(error: FuelError) {
        if (view == null) return
        SnackbarUtils().toastSnackbar(context!!, view!!.findViewById(R.id.rootview),
                getString(R.string.msg_failure_loading)
        )
    }
}

/*
 * Lists blocked users and lets the user unblock them. When the view is created, the fragment reads
 * the access token and asks UnblockUserPresenter for the blocklist. The callback shows either the
 * list, through a new BlocklistAdapter, or the empty layout. An unblock tap sends a request, and
 * on success the matching row is removed by user id; the empty layout appears once no rows remain.
 * onResume reloads the list only after a non-empty list has loaded once, and failures show a
 * snackbar.
 */
package com.galsalor.user.unblock

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.R
import com.galsalor.login.UserLoginManager
import com.galsalor.model.User
import com.galsalor.model.UserProfile
import com.galsalor.user.UserActivity
import com.galsalor.utils.SnackbarUtils

class BlocklistFragment : Fragment(),
        UnblockUserPresenter.BlocklistListener,
        BlocklistAdapter.BlocklistClickListener,
        UnblockUserPresenter.UnblockUserListener{

    /**
     * Stays true until a non-empty blocklist arrives, and onResume skips the reload while it is
     * true. The load from onViewCreated is therefore not repeated by the first resume, and an
     * empty first result is never refetched on resume.
     */
    private var isFirstVisit = true
    /**
     * Assigned only in setAdapter, which runs only for a non-empty list. Unblock taps come from
     * rows of this adapter, so it is set before getUnblockUserSuccess reads it.
     */
    private lateinit var mAdapter        : BlocklistAdapter
    private lateinit var mAccessToken    : String


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_blocklist, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Read once here. onResume and onClickUnblockUser reuse it for later requests.
        mAccessToken = UserLoginManager(context).accessToken

        UnblockUserPresenter().getBlocklist(this, mAccessToken)

    }

    override fun onResume() {
        super.onResume()

        if(!isFirstVisit){
            //refresh blocklist
            UnblockUserPresenter().getBlocklist(this, mAccessToken)
        }
    }

    /**
     * The requireView calls throw IllegalStateException if the response arrives after the view is
     * gone. The catch ignores that, so a late response changes nothing.
     */
    override fun getBlocklistSuccess(users: ArrayList<User>) {
        try {
            if (users.size > 0) {
                requireView().findViewById<View>(R.id.layoutNoBlocklist).visibility = View.GONE

                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE

                isFirstVisit = false

                setAdapter(users)
            } else {
                requireView().findViewById<View>(R.id.layoutNoBlocklist).visibility = View.VISIBLE

                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE

            }
        }catch (e: Exception){

        }
    }

    /**
     * Each load builds a new adapter over the list it is given, so a refresh replaces all rows
     * rather than merging them.
     */
    private fun setAdapter(users: ArrayList<User>){
        var layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL,false)
        mAdapter  = BlocklistAdapter(users, this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = true
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).onFlingListener = null
        mAdapter.notifyDataSetChanged()

    }

    override fun getBlocklistFailure(error: FuelError) {
        // The response can arrive after the view is destroyed. Without this check, requireView
        // would throw.
        if (view == null) return
        SnackbarUtils().toastSnackbar(context!!, requireView().findViewById<LinearLayout>(R.id.rootview), getString(R.string.msg_failure_loading))

    }

    override fun onClickProfile(userId: String) {
        startActivity(UserActivity.newIntent(context, userId, true))
    }

    /**
     * The position is not used. The row is found by the returned profile's id when the request
     * succeeds.
     */
    override fun onClickUnblockUser(position: Int, userId: String) {
        UnblockUserPresenter().unblockUser(this, mAccessToken, userId)
    }

    override fun getUnblockUserSuccess(profile: UserProfile) {
        if (view == null) return
        // Matching by id removes the right row even if positions have shifted. For example, with
        // items [a, b, c] and a profile id of b, the index is 1 and two rows remain. A miss gives
        // -1, and nothing is removed.
        val index = mAdapter.mItems.indexOfFirst { it.id == profile.id }
        if (index >= 0) mAdapter.deleteBlockUser(index)

        // Once the last row is gone, the empty layout replaces the list, the same way an empty
        // load does.
        if(mAdapter.itemCount == 0) {
            requireView().findViewById<View>(R.id.layoutNoBlocklist).visibility = View.VISIBLE

            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        }
    }

    override fun getUnblockUserFailure(error: FuelError) {
        if (view == null) return
        SnackbarUtils().toastSnackbar(context!!, requireView().findViewById<LinearLayout>(R.id.rootview), getString(R.string.msg_failure_loading))
    }

}

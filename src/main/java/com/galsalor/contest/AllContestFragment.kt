/*
 * Shows ongoing and previous contests as two child screens inside this one, built from lists
 * passed in through the fragment arguments. It must be created with newInstance, since
 * onViewCreated reads both lists from the arguments with !!. Pull-to-refresh asks HomePresenter
 * for fresh data, and this fragment, as the HomeListener, stops the refresh spinner on the reply
 * and also shows a snackbar on failure. Analytics records the screen name each time the view is
 * created.
 */
package com.galsalor.contest

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.R
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.contest.listerner.HomeListener
import com.galsalor.contest.presenter.HomePresenter
import com.galsalor.model.Contest
import com.galsalor.model.Home
import com.galsalor.utils.SnackbarUtils

class AllContestFragment : Fragment(), HomeListener {

    private val SCREEN_NAME = "all_contest"
    private lateinit var viewFragment : HashMap<Int,Fragment>
    private lateinit var mFirebaseAnalyticsManager : FirebaseAnalyticsManager

    private lateinit var mOnGoingContest: ArrayList<Contest>
    private lateinit var mPreviousContest: ArrayList<Contest>

    companion object {
        const val ARG_KEY_CONTEST_ONGOING = "contest:on_going"
        const val ARG_KEY_CONTEST_PREVIOUS = "contest:previous"

        fun newInstance(onGoingContest : ArrayList<Contest>, previousContest : ArrayList<Contest>): AllContestFragment {
            val allContest = AllContestFragment()
            val bundle = Bundle()
            // Storing the lists in the arguments bundle lets them be restored when the system
            // recreates the fragment.
            bundle.putParcelableArrayList(ARG_KEY_CONTEST_ONGOING, onGoingContest)
            bundle.putParcelableArrayList(ARG_KEY_CONTEST_PREVIOUS, previousContest)
            allContest.arguments = bundle
            return allContest
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_all_contest, container,false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(context!!, activity!!)
        mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_NAME)

        setToolbar()

        mOnGoingContest = arguments!!.getParcelableArrayList(ARG_KEY_CONTEST_ONGOING)
        mPreviousContest = arguments!!.getParcelableArrayList(ARG_KEY_CONTEST_PREVIOUS)

        previewContest(mOnGoingContest,mPreviousContest)
        view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { refresh() }
    }

    private fun previewContest(onGoingContest : ArrayList<Contest>, previousContest : ArrayList<Contest>) {
        viewFragment = HashMap()
        // Keys are the container view ids that setFragments fills, and each value is the child
        // fragment shown in that container.
        viewFragment[R.id.contentPresent] = OnGoingFragment.newInstance(onGoingContest, true)
        viewFragment[R.id.contentPrevious] = PreviousFragment.newInstance(previousContest,true)
        setFragments(viewFragment)
    }

    private fun refresh(){
        HomePresenter(this).getHome()
    }

    private fun setToolbar() {
        // Relies on the view already being attached to this fragment, which holds by the time
        // onViewCreated runs.
        val toolbar = view!!.findViewById<Toolbar>(R.id.toolbar)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)

        // An empty title keeps the activity's own title from showing in the toolbar.
        activity?.setTitle("")
    }

    override fun onHomeLoadSuccess(home: Home) {
        // The reply can arrive after the view is destroyed, and stopLoading would then throw on
        // view!!.
        if (view == null) return
        stopLoading()
    }

    override fun onHomeLoadFailure(error: FuelError) {
        if (view == null) return
        stopLoading()
        SnackbarUtils().toastSnackbar(context!!,view!!.findViewById<FrameLayout>(R.id.rootview),getString(R.string.msg_failure_loading))
    }

    private fun stopLoading(){
        if(view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing){
            view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
        }
    }

    private fun setFragments(map: HashMap<Int, Fragment>){
        // Uses the activity's fragment manager with one transaction per entry.
        // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws after the
        // activity's state is saved.
        for ((key, value) in map) activity!!.supportFragmentManager.beginTransaction().replace(key,value).commitAllowingStateLoss()
    }

}

/*
 * Shows a two-column grid of ongoing contests passed in through fragment arguments, either as an
 * embedded section or as a standalone see-more screen. newInstance packs the list and the see-more
 * flag into a Bundle. onViewCreated reads them back, sets the header, creates the analytics
 * manager and then calls setAdapter. setAdapter wires the grid and, in see-more mode, a scroll
 * listener that asks ContestLazyloadPresenter for more contests. Taps come back through onClick,
 * which logs an event and opens the contest detail.
 */
package com.galsalor.contest

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.EndlessRecyclerViewScrollListener
import com.galsalor.ItemOffsetDecoration
import com.galsalor.R
import com.galsalor.analytics.BundleAnalytics
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.contest.adapter.HomeContestAdapter
import com.galsalor.contest.interfaces.ContestItemListener
import com.galsalor.contest.listerner.ContestLazyloadListener
import com.galsalor.contest.presenter.ContestLazyloadPresenter
import com.galsalor.fragment.HeaderFragment
import com.galsalor.model.Contest
import com.galsalor.model.Home

class OnGoingFragment : HeaderFragment(), ContestItemListener {

    companion object {
        /**
         * Keys carry this screen's prefix, and onViewCreated must read them with the same
         * constants newInstance writes.
         */
        const val ARG_KEY_CONTEST_LIST = "on_going:contest_list"
        const val ARG_KEY_IS_SEEMORE = "on_going:isSeeMore"

        fun newInstance(contestList: ArrayList<Contest>, isSeeMore: Boolean) : OnGoingFragment {
            val fragment = OnGoingFragment()
            val bundle = Bundle()
            bundle.putParcelableArrayList(ARG_KEY_CONTEST_LIST, contestList)
            bundle.putBoolean(ARG_KEY_IS_SEEMORE, isSeeMore)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Logged for taps in the embedded section; in see-more mode EVENT_CONTEST_MORE is logged
     * instead.
     */
    val EVENT_CONTEST_CLICK = "discover_contestclick"
    val EVENT_CONTEST_MORE = "discover_contestmore"
    private lateinit var mFirebaseAnalyticsManager: FirebaseAnalyticsManager

    private var mIsSeemore = false
    private lateinit var mContestList: ArrayList<Contest>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both arguments are read before setAdapter runs, because the adapter and the scroll setup
        // depend on mContestList and mIsSeemore.
        mContestList = arguments!!.getParcelableArrayList(ARG_KEY_CONTEST_LIST)
        mIsSeemore = arguments!!.getBoolean(ARG_KEY_IS_SEEMORE)
        if (!mIsSeemore) {
            setHeaderWithIcon(getString(R.string.title_contest))
        } else {
            setHeader(getString(R.string.title_on_going))
        }

        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(context!!, activity!!)

        // Hide the section when there are no contests
        if (mContestList.size > 0) {
            setAdapter()
        } else {
            requireView().findViewById<TextView>(R.id.textViewHeader).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        }
    }

    /**
     * Each call adds another item decoration and, in see-more mode, another scroll listener to the
     * same RecyclerView, so it runs once per created view.
     */
    internal fun setAdapter() {
        val layoutManager = GridLayoutManager(context, 2)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        val itemDecoration = ItemOffsetDecoration(context, R.dimen.grid_space_4)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(itemDecoration)
        // The adapter holds mContestList, so its positions index the same list that onClick reads;
        // the third argument is 0 here and 1 in PreviousFragment.
        val adapter = HomeContestAdapter(
                mContestList,
                this,
                0,
                mIsSeemore
        )
        if (mIsSeemore) {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
            // The anonymous object is both the endless-scroll listener and the
            // ContestLazyloadListener, so the presenter reports results back to this same object.
            requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object: EndlessRecyclerViewScrollListener(layoutManager), ContestLazyloadListener {
                override fun onLoadMore(page: Int, totalItemsCount: Int) {
                    // The offset is the number of items already shown.
                    ContestLazyloadPresenter(this).getOngoingLazyload(totalItemsCount)
                }
                override fun onContestLazyloadSuccess(home: Home) {
                    if (adapter == null) {
                        setAdapter()
                    } else {
                        mContestList.addAll(home.contests)
                        adapter.notifyItemRangeInserted(mContestList.size - home.contests.size, home.contests.size)
                    }
                }
                override fun onContestLazyloadFailure(error: FuelError) {
                }
            })
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // Clearing the fling listener leaves flings to the RecyclerView's default handling.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).onFlingListener = null
        adapter.notifyDataSetChanged()
    }

    /**
     * The position indexes mContestList, and the see-more flag only chooses which event name is
     * logged before navigating.
     */
    override fun onClick(position: Int) {
        val bundle = BundleAnalytics(context!!).setBundleContestFlowHome(mContestList[position])
        if (mIsSeemore) {
            mFirebaseAnalyticsManager.sendLogEvent(EVENT_CONTEST_MORE, bundle)
        } else {
            mFirebaseAnalyticsManager.sendLogEvent(EVENT_CONTEST_CLICK, bundle)
        }
        gotoContestDetail(mContestList[position])
    }
}

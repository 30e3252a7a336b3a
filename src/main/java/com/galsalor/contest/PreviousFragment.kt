/*
 * Shows a two-column grid of previous contests from fragment arguments, as an embedded section or
 * as a see-more screen with a toolbar. newInstance stores the list and the see-more flag.
 * onViewCreated restores them, sets the title, creates the analytics manager and always builds the
 * grid, even for an empty list. In see-more mode, scrolling near the end asks
 * ContestLazyloadPresenter for more previous contests. Successful results are appended to the
 * shared list that the adapter and onClick both read.
 */
package com.galsalor.contest

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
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

class PreviousFragment : HeaderFragment(), ContestItemListener {

    companion object {
        /**
         * These prefixed keys differ from the ongoing screen's keys; reads in onViewCreated must
         * use these same constants.
         */
        const val ARG_KEY_CONTEST_LIST = "previous:contest_list"
        const val ARG_KEY_IS_SEEMORE = "previous:isSeeMore"

        fun newInstance(contestList: ArrayList<Contest>, isSeeMore: Boolean) : PreviousFragment {
            val fragment = PreviousFragment()
            val bundle = Bundle()
            bundle.putParcelableArrayList(ARG_KEY_CONTEST_LIST, contestList)
            bundle.putBoolean(ARG_KEY_IS_SEEMORE, isSeeMore)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * The see-more flag decides whether taps are logged under this name or under
     * EVENT_CONTEST_MORE.
     */
    val EVENT_CONTEST_CLICK = "discover_contestclick"
    val EVENT_CONTEST_MORE = "discover_contestmore"
    private lateinit var mFirebaseAnalyticsManager: FirebaseAnalyticsManager

    private var mIsSeemore = false
    private lateinit var mContestList: ArrayList<Contest>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mContestList = arguments!!.getParcelableArrayList(ARG_KEY_CONTEST_LIST)
        mIsSeemore = arguments!!.getBoolean(ARG_KEY_IS_SEEMORE)
        if (!mIsSeemore) {
            setHeaderWithIcon(getString(R.string.title_previous))
        } else {
            // The see-more screen gets a toolbar with the same title, while the embedded section
            // uses the icon header.
            setToolbar(getString(R.string.title_previous))
        }

        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(context!!, activity!!)

        // No empty-list check comes before this call, so an empty list still gets an attached,
        // empty grid.
        setAdapter()
    }

    /**
     * Repeated calls stack decorations and scroll listeners on the same RecyclerView; the third
     * adapter argument is 1 here, against 0 in OnGoingFragment.
     */
    internal fun setAdapter() {
        val layoutManager = GridLayoutManager(context, 2)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        val itemDecoration = ItemOffsetDecoration(context, R.dimen.grid_space_4)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(itemDecoration)
        val adapter = HomeContestAdapter(
                mContestList,
                this,
                1,
                mIsSeemore
        )
        if (mIsSeemore) {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
            requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object: EndlessRecyclerViewScrollListener(layoutManager), ContestLazyloadListener {
                override fun onLoadMore(page: Int, totalItemsCount: Int) {
                    // The anonymous object passes itself as the callback, and the offset is
                    // the number of items already shown.
                    ContestLazyloadPresenter(this).getPreviousLazyload(totalItemsCount)
                }
                override fun onContestLazyloadSuccess(home: Home) {
                    if (adapter == null) {
                        setAdapter()
                    } else {
                        // Results are appended to the same list that the adapter and onClick read,
                        // so later taps can reach the newly loaded contests.
                        mContestList.addAll(home.contests)
                        adapter.notifyItemRangeInserted(mContestList.size - home.contests.size, home.contests.size)
                    }
                }
                override fun onContestLazyloadFailure(error: FuelError) {
                }
            })
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // Removing the fling listener leaves flings to the RecyclerView's default handling.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).onFlingListener = null
        adapter.notifyDataSetChanged()
    }

    /**
     * The adapter position indexes mContestList directly, so it must stay in step with any
     * appended contests.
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

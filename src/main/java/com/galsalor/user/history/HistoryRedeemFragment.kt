/*
 * Hosts the two redeem-history tabs. It builds a ViewPagerAdapter with the pending and done
 * fragments, installs it on the NoSwipePager, and links the TabLayout to that pager.
 */
package com.galsalor.user.history

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galsalor.NoSwipePager
import com.galsalor.R
import com.galsalor.home.adapter.ViewPagerAdapter

class HistoryRedeemFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_history_redeem, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // childFragmentManager is used because the page fragments live inside this fragment.
        val vpAdapter = ViewPagerAdapter(childFragmentManager)
        vpAdapter.setFragment(PendingRedeemFragment())
        vpAdapter.setFragment(DoneRedeemFragment())

        this.view!!.findViewById<NoSwipePager>(R.id.viewPager).setPagingEnabled(true)
        this.view!!.findViewById<NoSwipePager>(R.id.viewPager).adapter = vpAdapter

        val tabLayout = this.view!!.findViewById<TabLayout>(R.id.tabLayout)
        tabLayout.setupWithViewPager(this.view!!.findViewById<NoSwipePager>(R.id.viewPager))

        // Titles are set after setupWithViewPager, which creates the tabs from the adapter. Index
        // 0 is pending and 1 is done, matching the setFragment order above.
        tabLayout.getTabAt(0)?.text = getString(R.string.title_redeem_pending)
        tabLayout.getTabAt(1)?.text = getString(R.string.title_redeem_done)
    }
}

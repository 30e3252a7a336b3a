package com.galsalor

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EndlessRecyclerViewScrollListenerTest {

    private val mItemHeight = 100
    private val mItems = ArrayList<Int>()
    private val mRequests = ArrayList<Pair<Int, Int>>()

    private val mAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = View(parent.context)
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}

        override fun getItemCount() = mItems.size
    }

    // A list 5 items high that shows a page of 20 items to start with.
    private fun list(): RecyclerView {
        val context = RuntimeEnvironment.getApplication()
        val layoutManager = LinearLayoutManager(context)
        val recyclerView = RecyclerView(context)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = mAdapter
        recyclerView.addOnScrollListener(object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                mRequests.add(page to totalItemsCount)
            }
        })
        addPage()
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5 * mItemHeight, View.MeasureSpec.EXACTLY))
        recyclerView.layout(0, 0, 300, 5 * mItemHeight)
        return recyclerView
    }

    private fun addPage() {
        val start = mItems.size
        mItems.addAll(start until start + 20)
        mAdapter.notifyItemRangeInserted(start, 20)
    }

    @Test
    fun asksForTheNextPageNearTheEndOnly() {
        val recyclerView = list()

        // items 10..14 seen, then 14..18: the last item of the page is not shown yet
        recyclerView.scrollBy(0, 10 * mItemHeight)
        recyclerView.scrollBy(0, 4 * mItemHeight)
        assertEquals(emptyList<Pair<Int, Int>>(), mRequests)

        // items 15..19 seen: the next page is asked for, once
        recyclerView.scrollBy(0, mItemHeight)
        assertEquals(listOf(1 to 20), mRequests)

        // while that page is on its way, scrolling back to the end asks for nothing more
        recyclerView.scrollBy(0, -2 * mItemHeight)
        recyclerView.scrollBy(0, 2 * mItemHeight)
        assertEquals(listOf(1 to 20), mRequests)

        // the page came: the next one is asked for at the new end, not before
        addPage()
        recyclerView.scrollBy(0, 10 * mItemHeight)
        assertEquals(listOf(1 to 20), mRequests)
        recyclerView.scrollBy(0, 10 * mItemHeight)
        assertEquals(listOf(1 to 20, 2 to 40), mRequests)
    }
}

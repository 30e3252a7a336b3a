/*
 * Shows a two-column grid of hashtags passed in through fragment arguments, logs a screen view and
 * click events to Firebase analytics, and opens HashtagActivity for the tapped item. newInstance
 * packs the list and a see-more flag into the arguments Bundle, and onViewCreated reads them back
 * before calling setAdapter, so setAdapter and onClickHashtag rely on that order. The flag chooses
 * header or toolbar and which click event is logged. It also decides whether an endless scroll
 * listener fetches more pages through HashtagPresenter and appends them to the shared mHashtagList
 * that the adapter displays.
 */
package com.galsalor.hashtag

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
import com.galsalor.fragment.HeaderFragment
import com.galsalor.model.Hashtags

class HashtagFragment : HeaderFragment(), HashtagAdapter.ClickHashtagListener {
    /**
     * Assigned in onViewCreated and read by onClickHashtag, so a click before onViewCreated would
     * hit an uninitialized lateinit.
     */
    private lateinit var mFirebaseAnalyticsManager : FirebaseAnalyticsManager
    /**
     * The adapter receives this same list instance, so appending here and then notifying the
     * adapter is how new pages become visible.
     */
    private lateinit var mHashtagList : ArrayList<Hashtags>
    private var mIsSeemore = false
    private val SCREEN_NAME = "hashtaglist"
    private val EVENT_HASHTAG_CLICK = "hashtaglist_click"
    private val EVENT_HASHTAG_MORE = "hashtaglist_more"

    companion object {
        const val ARG_KEY_HASHTAGS_LIST = "hashtaglist:contest_list"
        const val ARG_KEY_IS_SEEMORE = "hashtaglist:isSeeMore"
        fun newInstance(hashtagList : ArrayList<Hashtags>, isSeeMore : Boolean) : HashtagFragment
                = HashtagFragment().apply {
            arguments = Bundle().apply {
                // Stored as a parcelable array list, so Hashtags must implement Parcelable.
                putParcelableArrayList(ARG_KEY_HASHTAGS_LIST, hashtagList)
                putBoolean(ARG_KEY_IS_SEEMORE, isSeeMore)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments are required, and the !! throws if the fragment was not built through
        // newInstance.
        mHashtagList = arguments!!.getParcelableArrayList(ARG_KEY_HASHTAGS_LIST)
        mIsSeemore = arguments!!.getBoolean(ARG_KEY_IS_SEEMORE)
        // The main list uses the header with an icon, and see-more mode uses a toolbar with the
        // same title.
        if(!mIsSeemore) setHeaderWithIcon(getString(R.string.title_header_hashtag))
        else setToolbar(getString(R.string.title_header_hashtag))
        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(context!!, activity!!)
        mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_NAME)
        setAdapter()
    }

    fun setAdapter() {
        val gridLayoutManager =
            GridLayoutManager(context, 2)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = gridLayoutManager
        val itemDecoration = ItemOffsetDecoration(context, R.dimen.grid_space_4)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(itemDecoration);
        val itemAdapter = HashtagAdapter(mHashtagList, this,mIsSeemore)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).apply {
            isNestedScrollingEnabled = false
            if(mIsSeemore){
                // Only see-more mode loads further pages. The anonymous object is both the scroll
                // listener and the presenter callback, so each page's result returns to the object
                // that asked for it.
                addOnScrollListener(object : EndlessRecyclerViewScrollListener(gridLayoutManager),HashtagPresenter.HashtagListListener{
                    override fun onLoadMore(page: Int, totalItemsCount: Int) {
                        // The number of items already loaded is forwarded as items, and a new
                        // HashtagPresenter is created for every request.
                        HashtagPresenter().getHashtagsLazyload(this,totalItemsCount)
                    }

                    override fun onSuccessGetHashtagList(hashtags: ArrayList<Hashtags>) {
                        if(itemAdapter.equals(null)) setAdapter()
                        else {
                            mHashtagList.addAll(hashtags)
                            // New rows start at the old size. For example, with 10 shown and 6
                            // received the size becomes 16, so the insert starts at 16 - 6 = 10
                            // and covers 6 items.
                            itemAdapter.notifyItemRangeInserted(mHashtagList.size - hashtags.size, hashtags.size)
                        }
                    }

                    override fun onFailureGetHashtagList(error: FuelError) {

                    }


                })
            }
            adapter = itemAdapter
            // Clears any fling handler so that flings use the RecyclerView's default scrolling.
            onFlingListener = null
            itemAdapter.notifyDataSetChanged()
        }
    }

    override fun onClickHashtag(position: Int) {
        val analytics  = BundleAnalytics(context!!)
        val bundle = analytics.setBundleHashtagFlow(mHashtagList[position])
        if(mIsSeemore) mFirebaseAnalyticsManager.sendLogEvent(EVENT_HASHTAG_MORE,bundle)
        else mFirebaseAnalyticsManager.sendLogEvent(EVENT_HASHTAG_CLICK,bundle)
        // position indexes mHashtagList, the list the adapter shows, so it stays aligned only
        // while every append goes through that list.
        startActivity(HashtagActivity.newIntent(context,mHashtagList[position],position))
    }

}

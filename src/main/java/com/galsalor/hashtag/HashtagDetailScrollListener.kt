/*
 * Loads more hashtag videos as the grid scrolls, creating a new HashtagPresenter for each page and
 * serving as its callback. Each success appends the returned covers to the fragment's video list
 * and notifies the adapter of the inserted range.
 */
package com.galsalor.hashtag

import android.support.v7.widget.GridLayoutManager

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.EndlessRecyclerViewScrollListener
import com.galsalor.contest.adapter.ContestFreshAdapter
import com.galsalor.model.HashtagWithVideo

class HashtagDetailScrollListener(manager: GridLayoutManager,
                                  private val fragment: HashtagDetailFragment,
                                  private val adapter: ContestFreshAdapter,
                                  private val layoutManager: GridLayoutManager) :
        EndlessRecyclerViewScrollListener(manager), HashtagPresenter.HashtagListener {

    override fun onLoadMore(page: Int, totalItemsCount: Int) {
        // The offset sent is the number of items already shown. The slug is read from
        // HashtagDetailFragment's companion, so it must be set before scrolling starts.
        HashtagPresenter()
                .getHashtagVideoLazyload(this, fragment.mAccessToken, HashtagDetailFragment.mHashtag.slug, totalItemsCount)
    }

    override fun onSuccessGetHashtag(hashtags: HashtagWithVideo) {
        when {
            adapter.equals(null) -> {
                fragment.setAdapter()
            }
            else -> {
                fragment.mVideoList.addAll(hashtags.covers)
                // Insertion is reported starting at the list's size before the new covers.
                adapter.notifyItemRangeInserted(fragment.mVideoList.size - hashtags.covers.size, hashtags.covers.size)
            }
        }
    }

    override fun onFailureGetHashtag(error: FuelError) {

    }
}

/*
 * Shows a video's hashtags as a RecyclerView list, one row per Hashtags entry, and passes taps to
 * the PlayerViewListener. Each tap builds an analytics Bundle from the tapped hashtag plus the
 * userId and videoSlug the adapter was built with. The listener then receives the item, its row
 * index and the ready analytics payload.
 */
package com.galsalor.view

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galsalor.MotionTouchListener
import com.galsalor.R
import com.galsalor.analytics.BundleAnalytics
import com.galsalor.model.Hashtags

class HashtagsVideoAdapter(
        private val items: ArrayList<Hashtags>,
        private val listener: PlayerViewListener,
        private val userId: String,
        private val videoSlug: String
) : RecyclerView.Adapter<HashtagsVideoAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HashtagsVideoAdapter.ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_hashtag_video, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: HashtagsVideoAdapter.ViewHolder, position: Int) {
        holder.bind(items[position])
        // Both listeners are set again on every bind, so they replace the ones a reused row
        // already had.
        holder.itemView.setOnTouchListener(MotionTouchListener())
        holder.itemView.setOnClickListener {

            val bundle = BundleAnalytics(holder.itemView.context).setBundleHashtagClick(items[position], userId, videoSlug)
            listener.onHashtagClick(items[position], position, bundle)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder (itemView) {
        fun bind(hashtags: Hashtags) {
            val textHashtag = itemView.findViewById<TextView>(R.id.textHashtag)
            textHashtag.text = hashtags.hashtag
        }
    }
}

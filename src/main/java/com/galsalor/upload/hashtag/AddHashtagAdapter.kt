/*
 * Shows popular or search-result hashtags as a vertical list, each row holding the hashtag and an
 * optional description. A tapped row's hashtag and slug are passed to
 * AddHashtagListener.onSelectHashtag, which the activity implements.
 */
package com.galsalor.upload.hashtag

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.galsalor.R
import com.galsalor.model.Hashtags
import kotlinx.android.synthetic.main.item_hashtag_list.view.*

class AddHashtagAdapter(private val mListener: AddHashtagListener,
                        private val mHashtags: ArrayList<Hashtags>)  : RecyclerView.Adapter<AddHashtagAdapter.ViewHolder>() {

    interface AddHashtagListener {
        fun onSelectHashtag(hashtag: String, slug: String)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(hashtags: Hashtags) {
            itemView.apply {
                textHashtagName.text = hashtags.getHashtag()

                // The description must be non-null. An empty description collapses its view to
                // zero height instead of showing blank text; a recycled row lifts that limit again.
                if (hashtags.getDescription()!!.isNotEmpty()) {
                    textHashtagDescription.text = hashtags.getDescription()
                    textHashtagDescription.maxHeight = Int.MAX_VALUE
                } else {
                    textHashtagDescription.height = 0
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_hashtag_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = mHashtags.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mHashtags[position])
        // The click listener reads the item at the bound position and passes its hashtag and slug
        // to the listener.
        holder.itemView.setOnClickListener { mListener.onSelectHashtag(mHashtags[position].getHashtag(), mHashtags[position].getSlug()) }
    }
}

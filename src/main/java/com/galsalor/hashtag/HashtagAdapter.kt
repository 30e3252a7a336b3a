/*
 * Binds hashtags to a RecyclerView list, each row showing the hashtag's name over a background
 * taken from a fixed cycle of ten drawables. The list is capped at four rows unless the adapter is
 * built for the see-more view. A tap reports the row's position to the ClickHashtagListener, so
 * the caller looks up the item itself.
 */
package com.galsalor.hashtag

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.galsalor.MotionTouchListener
import com.galsalor.R
import com.galsalor.model.Hashtags

import java.util.ArrayList

class HashtagAdapter(private val items: ArrayList<Hashtags>,
                     private val listener: ClickHashtagListener, private val isSeeMore: Boolean) :
        RecyclerView.Adapter<HashtagAdapter.ViewHolder>() {

    /**
     * getItemCount uses this row cap when isSeeMore is false.
     */
    private val mAdapterSize: Int = 4

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_hashtag, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position], position)
        // Both listeners are set again on every bind, replacing those from the holder's earlier
        // use. The click passes the position this bind received.
        holder.itemView.setOnTouchListener(MotionTouchListener())
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                listener.onClickHashtag(position)
            }
        })
    }

    override fun getItemCount(): Int {
        // For example, 10 items with isSeeMore false shows 4 rows, 3 items shows 3, and with
        // isSeeMore true all 10 show.
        return if (isSeeMore || items.size <= mAdapterSize) items.size else mAdapterSize
    }

    class ViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(hashtags: Hashtags, position: Int) {
            // Backgrounds repeat every ten rows: position 12 takes index 12 % 10 = 2, the third
            // drawable.
            val background = mHashtagBackground[position % mHashtagBackground.size]
            itemView.findViewById<ImageView>(R.id.imageHashtag).setImageDrawable(
                    ContextCompat.getDrawable(itemView.context, background))
            itemView.findViewById<TextView>(R.id.textHashtagName).text = hashtags.hashtag
        }
    }

    companion object {
        val mHashtagBackground = arrayOf(R.drawable.rectangle_3_copy_3,
                R.drawable.rectangle_3_copy_4,
                R.drawable.rectangle_3_copy_5,
                R.drawable.rectangle_3_copy_6,
                R.drawable.rectangle_3_copy_7,
                R.drawable.rectangle_3_copy_8,
                R.drawable.rectangle_3_copy_9,
                R.drawable.rectangle_3_copy_10,
                R.drawable.rectangle_3_copy_11,
                R.drawable.rectangle_3_copy_12)
    }

    interface ClickHashtagListener {
        fun onClickHashtag(position: Int)
    }
}

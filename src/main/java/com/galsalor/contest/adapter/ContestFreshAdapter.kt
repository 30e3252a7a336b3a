/*
 * Shows a list of Video items as RecyclerView rows with a cover, a rounded user picture, the user
 * name and a formatted shake count, and reports taps back to a ClipItemListener by position. Rows
 * are inflated in onCreateViewHolder, filled by ViewHolder.bind, then given their listeners in
 * onBindViewHolder.
 */
package com.galsalor.contest.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.galsalor.ImageLoader
import com.galsalor.MotionTouchListener
import com.galsalor.R
import com.galsalor.contest.interfaces.ClipItemListener
import com.galsalor.model.Video
import com.galsalor.utils.TextUtils
import kotlinx.android.synthetic.main.item_contest_fresh.view.*

class ContestFreshAdapter(private val items: ArrayList<Video>, private val mListener: ClipItemListener) :
        RecyclerView.Adapter<ContestFreshAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_contest_fresh, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)

        with(holder.itemView) {
            setOnTouchListener(MotionTouchListener())
            // The row and the play button both call onClick with the position captured at bind
            // time, so the listener has to look the item up by that index.
            setOnClickListener { mListener.onClick(position) }
            btnPlay.setOnClickListener { mListener.onClick(position) }
            layoutUserDetail.setOnClickListener { mListener.onProfileClick(position) }
        }
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(video: Video) {
            with(ImageLoader.instance) {
                loadCoverVideoContest(video.coverImage, itemView.coverFresh)
                // pictureUrl is force-unwrapped, so a video whose user has no picture URL throws
                // while binding.
                loadUserPictureWithRoundedCorner(video.user.pictureUrl!!, itemView.imageProfile)
            }
            itemView.videoName.text = video.user.name
            itemView.videoShake.text = TextUtils().convertNumberToString(video.counter.shakes)
        }
    }
}

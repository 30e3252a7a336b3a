/*
 * Shows a contest's top videos in a RecyclerView, one row per Video, with the cover, uploader name
 * and picture, shake count and, for finished contests, a reward badge. onCreateViewHolder inflates
 * item_contest_top. onBindViewHolder hands the drawing to ViewHolder.bind and then wires clicks
 * that report the row's index to the two listeners, so callers must look the video up in the same
 * list they passed in. The isOnGoing flag, fixed at construction, decides for every row whether
 * badges can appear.
 */
package com.galsalor.contest.adapter

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.galsalor.ImageLoader
import com.galsalor.MotionTouchListener
import com.galsalor.R
import com.galsalor.contest.interfaces.ClipItemListener
import com.galsalor.contest.interfaces.PopupRewardItemListener
import com.galsalor.model.Video
import com.galsalor.utils.TextUtils

import kotlinx.android.synthetic.main.item_contest_top.view.*

import java.util.ArrayList

class ContestTopAdapter(
        items: ArrayList<Video>,
        mListener: ClipItemListener,
        mItemListener: PopupRewardItemListener,
        isOnGoing: Boolean
) : RecyclerView.Adapter<ContestTopAdapter.ViewHolder>() {

    private val items = items
    private val mListener = mListener
    private val isOnGoing = isOnGoing
    private val mItemListener = mItemListener
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContestTopAdapter.ViewHolder {
        return ContestTopAdapter.ViewHolder(LayoutInflater.from(parent.context).inflate(
                R.layout.item_contest_top, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ContestTopAdapter.ViewHolder, position: Int) {
        holder.bind(items[position], isOnGoing)

        holder.itemView.setOnTouchListener(MotionTouchListener())

        // Tapping the row and tapping btnPlay both send onClick with the same index, while profile
        // taps go to onProfileClick. These listeners are set again on every bind and replace the
        // ones left from the holder's previous row.
        holder.itemView.setOnClickListener {
            mListener.onClick(position)
        }
        holder.itemView.btnPlay.setOnClickListener {
            mListener.onClick(position)
        }
        holder.itemView.layoutUserDetail.setOnClickListener {
            mListener.onProfileClick(position)
        }

        // The badge tap goes to the separate reward listener, so the badge can only be tapped when
        // bind has made it visible.
        holder.itemView.imageRewardList.setOnClickListener {
            mItemListener.onItemClick(position)
        }

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(video: Video, isOnGoing: Boolean) {
            ImageLoader.getInstance().loadCoverVideoContest(video.coverImage, itemView.coverTop)
            itemView.videoName.text = video.user.name
            itemView.videoShake.text = TextUtils().convertNumberToString(video.counter.shakes)

            // pictureUrl is force-unwrapped, so every bound Video needs a non-null user picture
            // URL or bind throws.
            ImageLoader.getInstance().loadUserPictureWithRoundedCorner(video.user.pictureUrl!!,
                    itemView.imageProfile)
            // Reward badges are only shown once the contest has finished
            if(!isOnGoing && video.reward?.type!=null) {
                itemView.imageRewardList.visibility = View.VISIBLE
                // The elvis return checks the nullable chain again because the compiler cannot
                // smart-cast video.reward?.type from the if above. Each of the four known type
                // strings maps to its own badge drawable.
                when (video.reward?.type ?: return) {
                    "top_1" -> {
                        itemView.imageRewardList.setImageDrawable(ContextCompat.getDrawable(itemView.context,
                                R.drawable.ic_rewardlist_1))
                    }
                    "top_2" -> {
                        itemView.imageRewardList.setImageDrawable(ContextCompat.getDrawable(itemView.context,
                                R.drawable.ic_rewardlist_2))
                    }
                    "top_3" -> {
                        itemView.imageRewardList.setImageDrawable(ContextCompat.getDrawable(itemView.context,
                                R.drawable.ic_rewardlist_3))
                    }
                    "honorable" -> {
                        itemView.imageRewardList.setImageDrawable(ContextCompat.getDrawable(itemView.context,
                                R.drawable.ic_rewardlist_4))
                    }
                }
            } else {
                // Hiding the badge here matters because holders are recycled: a holder reused from
                // a row that had a badge would otherwise keep showing it.
                itemView.imageRewardList.visibility = View.GONE
            }

        }
    }
}

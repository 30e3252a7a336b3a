/*
 * RecyclerView adapter that lists a user's videos in one of two modes, fixed at construction. In
 * default mode a published video can be played or tapped, while other videos are dimmed, labeled
 * as processing and ignore row taps. In removal mode each row shows a remove button over a gray
 * overlay. Row actions report the holder's current adapter position to VideoItemListener. The
 * deleteItem and deleteAllItem methods change the list that was passed in and notify the view.
 */
package com.galsalor.user.video

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.galsalor.ImageLoader
import com.galsalor.MotionTouchListener
import com.galsalor.R
import com.galsalor.model.Video
import kotlinx.android.synthetic.main.item_user_video.view.*

import java.util.ArrayList

/**
 * mType is only compared with recyclerViewDefaultType, so any value other than 0 acts as removal
 * mode.
 */
class UserVideoAdapter(private val items: ArrayList<Video>, private val mListener: VideoItemListener, private val mType: Int): RecyclerView.Adapter<UserVideoAdapter.ViewHolder>() {

    companion object {
        const val recyclerViewDefaultType = 0
        const val recyclerViewRemoveVideo = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_user_video, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])

        if (mType == recyclerViewDefaultType) {
            // Holders are recycled, so each bind first resets the play button, the remove button,
            // the overlay and the label to the published state before the status check overrides
            // them.
            holder.itemView.apply {
                setOnTouchListener(MotionTouchListener())
                setOnClickListener {
                    // adapterPosition is read when the click happens, so the value stays correct
                    // after earlier rows have been deleted.
                    mListener.onClick(holder.adapterPosition)
                }
                findViewById<ImageButton>(R.id.btnPlay).setOnClickListener {
                    mListener.onClick(holder.adapterPosition)
                }
                findViewById<ImageButton>(R.id.btnPlay).isEnabled = true

                findViewById<ImageView>(R.id.btnRemoveVideo).visibility = View.GONE

                findViewById<FrameLayout>(R.id.layoutVideoItem).foreground = null
                findViewById<TextView>(R.id.processingText).visibility = View.GONE

                // Any status other than "PUBLISH" counts as still processing.
                if (items[position].status != "PUBLISH") {
                    holder.itemView.apply {
                        findViewById<ImageButton>(R.id.btnPlay).isEnabled = false
                        // This empty listener replaces the one set above, so the row ignores taps.
                        // The touch listener stays attached.
                        setOnClickListener {  }

                        findViewById<FrameLayout>(R.id.layoutVideoItem).foreground = ContextCompat.getDrawable(
                            holder.itemView.context,
                            R.drawable.foreground_processing_transparents
                        )
                        findViewById<TextView>(R.id.processingText).visibility = View.VISIBLE
                    }
                }
            }
        } else {
            holder.itemView.apply {
                // In removal mode the processing label is hidden whatever the video's status.
                findViewById<TextView>(R.id.processingText).visibility = View.GONE

                findViewById<ImageView>(R.id.btnRemoveVideo).apply {
                    visibility = View.VISIBLE

                    setOnClickListener {
                        mListener.onRemoveVideo(holder.adapterPosition)
                    }
                }

                findViewById<FrameLayout>(R.id.layoutVideoItem).foreground = ContextCompat.getDrawable(holder.itemView.context, R.drawable.foreground_gray_transparents)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun deleteItem(index: Int) {
        // index must lie in 0 until size, otherwise removeAt throws IndexOutOfBoundsException.
        items.removeAt(index)
        notifyItemRemoved(index)
    }

    fun deleteAllItem() {
        items.clear()
        // After clearing the list, the whole view is refreshed because there are no single
        // positions left to report.
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(video: Video) {
            ImageLoader.getInstance().loadCoverVideoContest(video.coverImage, itemView.coverFresh)
            // The contest title takes precedence, and the first hashtag is used only when there is
            // no contest.
            if (video.contest != null)
                itemView.videoName.text = video.contest?.title
            else if (video.hashtags != null)
                itemView.videoName.text = video.hashtags?.get(0)?.hashtag
        }
    }
}

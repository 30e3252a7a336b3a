package com.galsalor.contest.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.galsalor.ImageLoader
import com.galsalor.R
import com.galsalor.contest.interfaces.ClipItemListener
import com.galsalor.model.Video
import com.galsalor.view.PreparePlayer
import kotlinx.android.synthetic.main.item_contest_hot.view.*

/**
 * The adapter will be the bridge between the recycler view and the contest videos that are going to be played
 * the videos are given as a list of {@param Video}
 * The {@param ClipItemListener} receives the item clicks and the profile clicks
 */
class ContestHotAdapter(private val mItems: ArrayList<Video>, private val mListener: ClipItemListener, private val mContext: Context) : RecyclerView.Adapter<ContestHotAdapter.ViewHolder>() {
    private var player: SimpleExoPlayer? = null
    private lateinit var playerView: PlayerView

    /*
    * Called when RecyclerView needs a new {@link ViewHolder} of the given type to represent an item
    * @param parent, the ViewGroup into which the new View be added after it is bound to an adapter position
    * @param viewType, the new View type
    * @return, the newly created ViewHolder
    * */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_contest_hot, parent, false)
            .apply {
                layoutParams.width = parent.measuredWidth - (mContext.resources.getDimensionPixelOffset(R.dimen.grid_space_16) * 2)
                layoutParams.height = (layoutParams.width / 9 * 15) + mContext.resources.getDimensionPixelOffset(R.dimen.grid_space_6)
            }
        return ViewHolder(view).apply {
            itemView.layoutParams
        }
    }

    /*
    * Returns the total number of items in the data set held by the adapter
    * @return, the total number of items in this adapter
    * */
    override fun getItemCount(): Int {
        return mItems.size
    }

    /*
    * Called by RecyclerView to display the data at the specified position
    * @param holder, the ViewHolder which should be updated to represent the contents of the item at the given position in the data set
    * @param position, the position of the item within the adapter's data set
    * */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mItems[position]
        holder.bind(item)

        with(holder.itemView) {
            setOnClickListener { mListener.onClick(position) }
            imageProfile.setOnClickListener { mListener.onProfileClick(position) }
        }
    }

    /**
     * To check the player view if its ready to play
     *
     * @param position for the item at contest hot list
     * @param isFromOtherPage currently past another page
     * @param holder the view holder of the item to play, nothing happens when it is null
     * */
    fun snapView(position: Int, isFromOtherPage: Boolean, holder: ViewHolder?) {
        var positionHolder = holder ?: return
        if (position < itemCount) {

            if (oldPosition != position) {
                releaseSnapView()
            }

            if (!isTopOrBottomItem(position) || oldPosition != position || (isTopOrBottomItem(position) && isFromOtherPage)) {
                //Releases the player of the last snap, then initiates the view
                releaseSnapView()
                playerView = positionHolder.itemView.playerView
                positionHolder.itemView.imagePreloadVideo.visibility = View.VISIBLE
                //Load the clip video cover image
                ImageLoader.instance.loadCoverContest(mItems[position].coverImage, positionHolder.itemView.imagePreloadVideo)
                //Build the video player using the exoplayer factory classes and provide it to builtin ui
                player = ExoPlayerFactory.newSimpleInstance(mContext, DefaultTrackSelector())
                playerView.player = player
                //Prepares the video using the prepared player
                player?.prepare(PreparePlayer().buildMediaSource(mContext,
                    if (mItems[position].teaserSmil.isNotEmpty()) mItems[position].teaserSmil else mItems[position].teaserPath))

                //Starts playing as soon as the player is ready and hides the preload cover
                player?.playWhenReady = true
                if (player!!.playWhenReady) {
                    positionHolder.itemView.imagePreloadVideo.visibility = View.GONE
                }

                oldPosition = position
            }
        }
    }

    private fun isTopOrBottomItem(position: Int) = oldPosition == position && (position == 0 || position == itemCount - 1)

    /**
     * To pause the video and releases the video before switching to another view
     */
    fun releaseSnapView() {
        if (player != null) {
            player?.playWhenReady = false
            playerView.player = null
            player?.release()
            player = null
        }
    }

    companion object {
        var oldPosition = 0
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(video: Video) {
            with(ImageLoader.instance) {
                loadCoverContest(video.coverImage, itemView.imagePreloadVideo)
                loadUserPictureWithRoundedCorner(video.user.pictureUrl!!, itemView.imageProfile)
            }
            itemView.videoName.text = video.user.name
            itemView.videoShake.text = video.counter.shakes.toString()
        }
    }
}

/*
 * Lists contests on the home screen, one row per Contest, with a cover image, a relative expiry
 * text and the join count. The type passed in picks the expiry wording for every row, and
 * isSeeMore decides whether the list is cut down to a short preview. A row click reports its index
 * to the ContestItemListener.
 */
package com.galsalor.contest.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.galsalor.ImageLoader
import com.galsalor.MotionTouchListener
import com.galsalor.R
import com.galsalor.contest.interfaces.ContestItemListener
import com.galsalor.model.Contest
import com.galsalor.utils.TimeUtils

import kotlinx.android.synthetic.main.item_home_contest.view.*

import java.util.ArrayList

class HomeContestAdapter(
        items: ArrayList<Contest>,
        listener: ContestItemListener,
        type: Int,
        isSeeMore: Boolean
) : RecyclerView.Adapter<HomeContestAdapter.ViewHolder>() {

    companion object {
        const val TYPE_ON_GOING = 0
        const val TYPE_PREVIOUS = 1
    }

    private val items = items
    private val mAdapterSize = 4
    private val listener = listener
    private val type = type
    private val isSeeMore = isSeeMore

    override fun onCreateViewHolder(parent: ViewGroup,viewType: Int): ViewHolder {
        // The parent's context is handed to the holder so that bind can build TimeUtils from it.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_home_contest, parent, false),parent.context)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position],type)

        holder.itemView.setOnTouchListener(MotionTouchListener())

        holder.itemView.setOnClickListener {
            listener.onClick(position)
        }
    }

    override fun getItemCount(): Int {
        // Without "see more" the list is capped at mAdapterSize entries
        if(!isSeeMore) {
            // With 7 contests and isSeeMore false, 4 rows show; with 3 contests, 3 rows show; with
            // isSeeMore true, all 7 show.
            if (items.size > mAdapterSize) {
                return mAdapterSize
            }
        }
        return items.size
    }

    class ViewHolder(itemView: View, context: Context) : RecyclerView.ViewHolder(itemView) {

        private val mContext = context

        fun bind(contest: Contest,type: Int) {
            // coverImage and expireDate are both force-unwrapped, so each Contest needs both set
            // or bind throws.
            ImageLoader.getInstance().loadHomeContestCorner(contest.coverImage!!,
                    itemView.imageContest)

            // Only TYPE_ON_GOING gets time-left text. Any other type value, not only
            // TYPE_PREVIOUS, is formatted as time ago.
            val expire = if (type == HomeContestAdapter.TYPE_ON_GOING) {
                TimeUtils(mContext).getTextTimeLeft(contest.expireDate!!)
            } else {
                TimeUtils(mContext).getTextTimeAgo(contest.expireDate!!)
            }

            itemView.textExpire.text = expire

            itemView.textJoin.text = contest.count
        }
    }
}

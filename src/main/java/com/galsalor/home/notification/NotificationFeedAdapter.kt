/*
 * Binds NotificationFeed items into item_notification rows and reports row taps to a
 * NotificationListener. Each row gets a type label, an icon, a cover image and detail text chosen
 * by the item's type string. Only the three type constants are handled, and the when in bind has
 * no else branch.
 */
package com.galsalor.home.notification

import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.galsalor.ImageLoader
import com.galsalor.MotionTouchListener
import com.galsalor.R
import com.galsalor.model.NotificationFeed
import com.galsalor.utils.TimeUtils
import java.util.ArrayList

class NotificationFeedAdapter(private val mItems: ArrayList<NotificationFeed>,
                              val mListener: NotificationListener) :
        RecyclerView.Adapter<NotificationFeedAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view=LayoutInflater.from(parent.context).inflate(
                R.layout.item_notification, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = mItems.size

    /**
     * The click lambda captures the position from this bind and passes the item's type, with its
     * uniqId as the slug argument.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mItems[position])
        holder.itemView.setOnClickListener {
            mListener.onClickNotification(mItems[position].type, mItems[position].uniqId)
        }
        holder.itemView.setOnTouchListener(MotionTouchListener())

    }

    /**
     * Implemented by the owner of the list; it receives the type and the uniqId of the tapped
     * item.
     */
    interface NotificationListener {
        fun onClickNotification(type: String, slug: String)
    }

    /**
     * These values are compared against NotificationFeed.type in ViewHolder.bind; for any other
     * type, bind leaves the row's label, icon and detail views as they were.
     */
    companion object {
        const val  TYPE_VIDEO = "new_video"
        const val TYPE_CONTEST = "new_contest"
        const val TYPE_FOLLOWER = "new_follower"
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(notification: NotificationFeed) {
            // For every type, TimeUtils builds relative time text from dateCreated.
            itemView.findViewById<TextView>(R.id.textTimeNoti).text = TimeUtils(itemView.context).
                    getTextCommentTime(notification.dateCreated)
            when (notification.type){
                NotificationFeedAdapter.TYPE_VIDEO ->{
                    itemView.findViewById<TextView>(R.id.textNotiType).text = itemView.context.getString(R.string.msg_noti_video)
                    itemView.findViewById<TextView>(R.id.textNotiType).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_noti_newvideo,0,0,0)
                    // pictureUrl is asserted non-null for video and contest rows, so a missing URL
                    // throws here.
                    ImageLoader.instance.loadCoverContest(notification.data.pictureUrl!!, itemView.findViewById(R.id.imgNoti))
                    itemView.findViewById<TextView>(R.id.textNotiDetail)
                            .text = itemView.context.getString(R.string.msg_notification_video, itemView.context.getString(R.string.title_app_name),
                            notification.data.contestName)

                }
                NotificationFeedAdapter.TYPE_CONTEST ->{
                    itemView.findViewById<TextView>(R.id.textNotiType).text = itemView.context.getString(R.string.title_contest)
                    itemView.findViewById<TextView>(R.id.textNotiType).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_noti_reward,0,0,0)
                    ImageLoader.instance.loadCoverContest(notification.data.pictureUrl!!, itemView.findViewById(R.id.imgNoti))
                    val textData = (itemView.context.getString(R.string.msg_notification_contest, itemView.context.getString(R.string.title_app_name),
                            notification.data.contestName))
                    val textSpace = SpannableStringBuilder(textData)
                    val boldSpanApp = StyleSpan(Typeface.BOLD)
                    // The first bold span covers the first N characters, where N is the length of
                    // the app name, so it lands on the name only if the formatted string starts
                    // with it.
                    textSpace.setSpan(boldSpanApp, 0, itemView.context.getString(R.string.title_app_name).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    val boldSpan = StyleSpan(Typeface.BOLD)
                    // The second span covers the last contestName.length characters. For a
                    // 24-character text ending in a 4-character name, it spans 20 to 24.
                    // contestName is asserted non-null here.
                    textSpace.setSpan(boldSpan, textData.length - notification.data.contestName!!.length, textData.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    itemView.findViewById<TextView>(R.id.textNotiDetail)
                            .text = textSpace

                }
                NotificationFeedAdapter.TYPE_FOLLOWER ->{
                    itemView.findViewById<TextView>(R.id.textNotiType).text = itemView.context.getString(R.string.msg_noti_follower)
                    itemView.findViewById<TextView>(R.id.textNotiType).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_noti_follower,0,0,0)
                    // Follower rows load no image, so a recycled row's cover is cleared, and use
                    // data.contestName as the format argument.
                    Glide.with(itemView.context).clear(itemView.findViewById<ImageView>(R.id.imgNoti))
                    itemView.findViewById<ImageView>(R.id.imgNoti).setImageDrawable(null)
                    itemView.findViewById<TextView>(R.id.textNotiDetail)
                            .text = itemView.context.getString(R.string.msg_notification_follower,
                            notification.data.contestName)
                }
            }
        }
    }
}

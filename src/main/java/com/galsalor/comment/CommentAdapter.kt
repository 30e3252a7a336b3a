/*
 * Binds a list of comments and replies into a RecyclerView, choosing one of two row layouts and
 * one of several color and click schemes for each row. The row kind comes from a parallel list of
 * type strings read by getItemViewType, while the text, picture, name and date come from the
 * Comment at the same index. onCreateViewHolder inflates a layout per kind, and onBindViewHolder
 * hands everything to ViewHolder.bind, which fills the row and wires its clicks to the shared
 * OnClickReplyBtnListener. Both lists are kept by reference, so callers that change them must
 * notify the adapter to rebind.
 */
package com.galsalor.comment

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.galsalor.ImageLoader
import com.galsalor.R
import com.galsalor.comment.listener.OnClickReplyBtnListener
import com.galsalor.model.Comment
import com.galsalor.utils.TimeUtils

/**
 * comment and typeComment are indexed together, and the row count comes from comment, so
 * typeComment needs at least as many entries or getItemViewType throws IndexOutOfBoundsException.
 * isAllComment is mutable and read on each bind, so changing it only affects rows bound
 * afterwards.
 */
class CommentAdapter(var context: Context, val comment: ArrayList<Comment>,
                     private val onClickReplyBtnListener: OnClickReplyBtnListener, private val typeComment: ArrayList<String>, var isAllComment: Boolean)
    : RecyclerView.Adapter<CommentAdapter.ViewHolder>() {

    /**
     * Kinds 0 to 2 share item_comment, and every other kind, meaning the two reply kinds, uses
     * item_comment_reply. Each layout must contain the view ids that bind looks up for the kinds
     * it serves.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        when (viewType) {
            TYPE_SHAKE_COMMENT, TYPE_OWNER_COMMENT, TYPE_NORMALLY_COMMENT -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_comment, parent, false)
                return ViewHolder(view)
            }
            else -> {
                val viewReply = LayoutInflater.from(parent.context).inflate(R.layout.item_comment_reply, parent, false)
                return ViewHolder(viewReply)
            }
        }
    }

    /**
     * Passing holder.itemViewType instead of recomputing it keeps the applied scheme matched to
     * the layout inflated for this holder.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(comment, position, holder.itemViewType, isAllComment, onClickReplyBtnListener)
    }

    // Unknown type strings are shown as owner replies
    override fun getItemViewType(position: Int): Int {
        // For example, "reply" yields 3 and "owner" yields 1.
        when (typeComment[position]) {
            "comment" -> return TYPE_NORMALLY_COMMENT
            "owner" -> return TYPE_OWNER_COMMENT
            "reply" -> return TYPE_REPLY_COMMENT
            else -> return TYPE_REPLY_OWNER
        }
    }

    override fun getItemCount(): Int {
        return comment.size
    }

    /**
     * Views are looked up by id on every bind instead of being cached. Each property a branch
     * touches is set on every bind, because RecyclerView reuses holders across positions and
     * across kinds that share a layout.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        @SuppressLint("SetTextI18n")
        fun bind(comment: ArrayList<Comment>, position: Int, type: Int, isAllComment: Boolean, onClickReplyBtnListener: OnClickReplyBtnListener) {
            // Text and avatar are filled the same way for every kind; the per-kind block below
            // only styles the row and wires its clicks.
            itemView.findViewById<TextView>(R.id.textComment).text = comment[position].comment
            ImageLoader.getInstance().loadUserPictureWithRoundedCorner(comment[position].user.pictureUrl,
                    itemView.findViewById(R.id.profileComment))


            // The "more comments" link appears on the last row only. With five comments, position
            // 4 shows it and positions 0 to 3 hide it. Both branches set visibility because a
            // recycled row may still carry its previous value.
            if (position == comment.size - 1) {
                itemView.findViewById<TextView>(R.id.moreComment).visibility = View.VISIBLE
            } else {
                itemView.findViewById<TextView>(R.id.moreComment).visibility = View.GONE
            }

            // When the full list is already shown, the link is hidden even on the last row,
            // overriding the check above.
            if (isAllComment) {
                itemView.findViewById<TextView>(R.id.moreComment).visibility = View.GONE

            }

            // Each branch sets the card and text colors explicitly, so a holder rebound from one
            // kind to another kind with the same layout does not keep the old colors.
            when (type) {
                TYPE_SHAKE_COMMENT -> {
                    itemView.findViewById<CardView>(R.id.cardComment).setCardBackgroundColor(ContextCompat.getColor(itemView.context, R.color.background_progress_color))
                    itemView.findViewById<TextView>(R.id.textComment).setTextColor(ContextCompat.getColor(itemView.context, R.color.ss_white))

                }
                // Owner comments get a white card with black text. Clicks on the avatar, the
                // replies link, the reply button and the more-comments area each go to a separate
                // listener object built from the list, the position and the shared listener.
                TYPE_OWNER_COMMENT -> {
                    itemView.findViewById<CardView>(R.id.cardComment).setCardBackgroundColor(ContextCompat.getColor(itemView.context, R.color.ss_white))
                    val textProfile = itemView.findViewById<TextView>(R.id.profileName)
                    textProfile.text = comment[position].user.name
                    textProfile.setTextColor(ContextCompat.getColor(textProfile.context, R.color.background_progress_color))
                    textProfile.setOnClickListener { onClickReplyBtnListener.onClickUserComment(position) }
                    itemView.findViewById<TextView>(R.id.textComment).setTextColor(ContextCompat.getColor(itemView.context, R.color.ss_black))
                    itemView.findViewById<ImageView>(R.id.profileComment).setOnClickListener (OwnerCommentPictureClickListener(comment , position , onClickReplyBtnListener))
                    // A new TimeUtils is created on every bind to turn dateCreated into display
                    // text.
                    itemView.findViewById<TextView>(R.id.minuteText).text = TimeUtils(itemView.context).getTextCommentTime(comment[position].dateCreated)
                    // The reply count is formatted into msg_num_replies as a string; for example,
                    // amountReply 3 passes "3".
                    itemView.findViewById<TextView>(R.id.repliesText).text = itemView.context.getString(R.string.msg_num_replies , comment[position].amountReply.toString())
                    itemView.findViewById<TextView>(R.id.moreRepliesText).setOnClickListener (OwnerCommentMoreRepliesClickListener(comment , position , onClickReplyBtnListener))
                    itemView.findViewById<TextView>(R.id.replyBtn).setOnClickListener(OwnerCommentReplyClickListener(comment , position , onClickReplyBtnListener))
                    itemView.findViewById<LinearLayout>(R.id.moreCommentLayout).setOnClickListener  (OwnerCommentMoreCommentsClickListener(comment , position , onClickReplyBtnListener))
                    // The reply section shows for any nonzero count, negative ones included. It is
                    // hidden at zero so that a recycled row does not keep it open.
                    if(comment[position].amountReply != 0){
                        itemView.findViewById<LinearLayout>(R.id.layoutReply).visibility = View.VISIBLE
                    }else{
                        itemView.findViewById<LinearLayout>(R.id.layoutReply).visibility = View.GONE
                    }

                }
                // Ordinary comments use bg_comment with white text and a green name, and route
                // name and avatar clicks through their own listener classes.
                TYPE_NORMALLY_COMMENT -> {
                    itemView.findViewById<CardView>(R.id.cardComment).setCardBackgroundColor(ContextCompat.getColor(itemView.context, R.color.bg_comment))
                    val textProfile = itemView.findViewById<TextView>(R.id.profileName)
                    textProfile.text = comment[position].user.name
                    textProfile.setTextColor(ContextCompat.getColor(textProfile.context, R.color.ss_green))
                    textProfile.setOnClickListener (CommentNameClickListener(comment , position , onClickReplyBtnListener))
                    itemView.findViewById<TextView>(R.id.textComment).setTextColor(ContextCompat.getColor(itemView.context, R.color.ss_white))
                    itemView.findViewById<ImageView>(R.id.profileComment).setOnClickListener (CommentPictureClickListener(comment , position , onClickReplyBtnListener))
                    itemView.findViewById<TextView>(R.id.minuteText).text = TimeUtils(itemView.context).getTextCommentTime(comment[position].dateCreated)
                    itemView.findViewById<TextView>(R.id.repliesText).text = itemView.context.getString(R.string.msg_num_replies , comment[position].amountReply.toString())
                    itemView.findViewById<TextView>(R.id.moreRepliesText).setOnClickListener(CommentMoreRepliesClickListener(comment , position , onClickReplyBtnListener))
                    itemView.findViewById<TextView>(R.id.replyBtn).setOnClickListener(CommentReplyClickListener(comment , position , onClickReplyBtnListener))
                    // Unlike the owner branch, the more-comments area here calls onMoreComment
                    // directly.
                    itemView.findViewById<LinearLayout>(R.id.moreCommentLayout).setOnClickListener { onClickReplyBtnListener.onMoreComment() }
                    if(!(comment[position].amountReply == 0)){
                        itemView.findViewById<LinearLayout>(R.id.layoutReply).visibility = View.VISIBLE
                    }else{
                        itemView.findViewById<LinearLayout>(R.id.layoutReply).visibility = View.GONE
                    }
                }
                // Replies send both name and avatar clicks to onClickUserComment with the bound
                // position. That position is captured at bind time, so rows must be rebound after
                // inserts or removals. This branch sets neither repliesText nor layoutReply.
                TYPE_REPLY_COMMENT -> {
                    itemView.findViewById<CardView>(R.id.cardComment).setCardBackgroundColor(ContextCompat.getColor(itemView.context, R.color.bg_comment))
                    val textProfile = itemView.findViewById<TextView>(R.id.profileName)
                    textProfile.text = comment[position].user.name
                    textProfile.setTextColor(ContextCompat.getColor(textProfile.context, R.color.ss_green))
                    textProfile.setOnClickListener { onClickReplyBtnListener.onClickUserComment(position) }
                    itemView.findViewById<TextView>(R.id.textComment).setTextColor(ContextCompat.getColor(itemView.context, R.color.ss_white))
                    itemView.findViewById<ImageView>(R.id.profileComment).setOnClickListener{ onClickReplyBtnListener.onClickUserComment(position)}
                    itemView.findViewById<TextView>(R.id.minuteText).text = TimeUtils(itemView.context).getTextCommentTime(comment[position].dateCreated)
                    itemView.findViewById<LinearLayout>(R.id.moreCommentLayout).setOnClickListener { onClickReplyBtnListener.onMoreComment() }

                }
                // Owner replies reuse the owner colors, a white card with black text, but get
                // their own avatar and more-comments listener objects.
                TYPE_REPLY_OWNER -> {
                    itemView.findViewById<CardView>(R.id.cardComment).setCardBackgroundColor(ContextCompat.getColor(itemView.context, R.color.ss_white))
                    val textProfile = itemView.findViewById<TextView>(R.id.profileName)
                    textProfile.text = comment[position].user.name
                    textProfile.setTextColor(ContextCompat.getColor(textProfile.context, R.color.background_progress_color))
                    textProfile.setOnClickListener { onClickReplyBtnListener.onClickUserComment(position) }
                    itemView.findViewById<TextView>(R.id.textComment).setTextColor(ContextCompat.getColor(itemView.context, R.color.ss_black))
                    itemView.findViewById<ImageView>(R.id.profileComment).setOnClickListener (OwnerReplyPictureClickListener(comment , position , onClickReplyBtnListener))
                    itemView.findViewById<TextView>(R.id.minuteText).text = TimeUtils(itemView.context).getTextCommentTime(comment[position].dateCreated)
                    itemView.findViewById<LinearLayout>(R.id.moreCommentLayout).setOnClickListener (OwnerReplyMoreCommentsClickListener(comment , position , onClickReplyBtnListener))

                }
            }
        }

    }

    /**
     * These numbers only need to be distinct, because RecyclerView uses view types to decide which
     * holders can be recycled for which rows.
     */
    companion object {
        private const val TYPE_SHAKE_COMMENT = 0
        private const val TYPE_OWNER_COMMENT = 1
        private const val TYPE_NORMALLY_COMMENT = 2
        private const val TYPE_REPLY_COMMENT = 3
        private const val TYPE_REPLY_OWNER = 4
    }
}

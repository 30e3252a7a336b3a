/*
 * Shows users in a RecyclerView, one row each with a rounded picture and a name, and passes taps
 * to a BlocklistClickListener. A tap on the row reports the user id, and a tap on the unblock
 * button reports the row position and the id. The adapter keeps the caller's list itself, so
 * deleteBlockUser changes the same list the owner passed in.
 */
package com.galsalor.user.unblock

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.galsalor.ImageLoader
import com.galsalor.R
import com.galsalor.model.User

class BlocklistAdapter (
            val mItems: ArrayList<User>,
            private val mListener : BlocklistClickListener
) : RecyclerView.Adapter<BlocklistAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlocklistAdapter.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater.inflate(R.layout.item_block_account, parent, false))
    }

    override fun getItemCount(): Int {
        return mItems.count()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mItems[position])

        // Listeners are set again on every bind and replace those on the recycled view. Each one
        // reads mItems at the position captured when the row was bound.
        holder.itemView.findViewById<LinearLayout>(R.id.blockUser).setOnClickListener {
            mListener.onClickProfile(mItems[position].id)
        }

        holder.itemView.findViewById<TextView>(R.id.buttonUnblock).setOnClickListener{
            mListener.onClickUnblockUser(position, mItems[position].id)
        }
    }

    /**
     * The index must be within 0 until the list size, or removeAt throws
     * IndexOutOfBoundsException. The list is changed before the notify calls so the RecyclerView
     * sees the new count.
     */
    fun deleteBlockUser(index: Int){
        mItems.removeAt(index)
        notifyItemRemoved(index)
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        fun bind(user: User){
            // The !! makes a user with a null pictureUrl throw NullPointerException during bind.
            ImageLoader.getInstance().loadUserPictureWithRoundedCorner(user.pictureUrl!!, itemView.findViewById<ImageView>(R.id.imgProfile))
            itemView.findViewById<TextView>(R.id.textProfile).text = user.name
        }
    }

    interface BlocklistClickListener{
        fun onClickProfile(userId: String)

        fun onClickUnblockUser(position: Int, userId: String)
    }
}

/*
 * Shows a list of hashtag strings as chips in a RecyclerView, and ViewHolder.bind gives each chip
 * one of three looks: a fixed contest tag, a removable hashtag, or an add-hashtag placeholder for
 * an empty string. onBindViewHolder wires taps on the chip body and on its remove icon to
 * ClickHashtagChipListener, passing the row position. The adapter keeps the caller's ArrayList by
 * reference, so deleteItem changes that same list.
 */
package com.galsalor.upload.hashtag

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.galsalor.MotionTouchListener
import com.galsalor.R

import java.util.ArrayList

class HashtagsChipAdapter(private val hashtagsItem: ArrayList<String>, private val listener: ClickHashtagChipListener): RecyclerView.Adapter<HashtagsChipAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_upload_hashtags, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = hashtagsItem.size

    /**
     * The click handlers capture the position as it was at bind time. deleteItem calls
     * notifyDataSetChanged, which rebinds every row so that the captured positions match the list
     * again.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(hashtagsItem[position])
        // A fresh touch listener is attached on every bind, which replaces the one left by a
        // recycled holder.
        holder.itemView.setOnTouchListener(MotionTouchListener())
        holder.itemView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                listener.onClickHashtagChip(position)
            }
        })

        holder.itemView.findViewById<ImageView>(R.id.removeHashtag).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                listener.onClickRemoveHashtagChip(position)
            }
        })
    }

    /**
     * Removes the entry from the shared list. An index outside 0 until size throws
     * IndexOutOfBoundsException before any notify call is made.
     */
    fun deleteItem(index: Int){
        hashtagsItem.removeAt(index)
        notifyItemRemoved(index)
        // This full refresh follows notifyItemRemoved so that rows after the removed one rebind
        // and their handlers get their new positions.
        notifyDataSetChanged()

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

        /**
         * Picks the look by the string's value. If it equals R.string.hastag_contest, the contest
         * label shows and textHashtag and the remove icon are hidden. An empty string shows the
         * plus placeholder with the remove icon hidden. Any other text, for example "#rock", shows
         * as a chip with the remove icon visible.
         */
        fun bind(hashtag: String){
            val isContestHashtag = hashtag == itemView.context.getString(R.string.hastag_contest)

            if (isContestHashtag) {
                itemView.findViewById<TextView>(R.id.textContestHashtag).apply {
                    visibility = View.VISIBLE
                    text = hashtag
                    // The contest label is made non-clickable so it cannot take the tap meant for
                    // the chip.
                    isClickable = false

                }

                itemView.findViewById<TextView>(R.id.textHashtag).apply {
                    visibility = View.GONE
                }
                itemView.findViewById<ImageView>(R.id.removeHashtag).visibility = View.GONE
            }
            else if (!isContestHashtag) {
                itemView.findViewById<TextView>(R.id.textContestHashtag).apply {
                    visibility = View.GONE
                }

                itemView.findViewById<TextView>(R.id.textHashtag).apply {
                    visibility = View.VISIBLE

                    // An empty string marks the add-hashtag slot rather than a real tag.
                    if (hashtag.isNotEmpty()){
                        text = hashtag
                        setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                        setBackgroundResource(R.drawable.button_hashtag)
                        val removeHashtag = itemView.findViewById<ImageView>(R.id.removeHashtag)
                        removeHashtag.visibility = View.VISIBLE

                    }else {
                        text = itemView.context.getString(R.string.msg_add_hashtag)
                        setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_plus, 0, 0, 0)
                        setBackgroundResource(R.drawable.button_seemore_contest)
                        val removeHashtag = itemView.findViewById<ImageView>(R.id.removeHashtag)
                        removeHashtag.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * The host gets positions only. It must look up or remove items itself, for example by calling
     * deleteItem.
     */
    interface ClickHashtagChipListener {
        fun onClickHashtagChip(position: Int)
        fun onClickRemoveHashtagChip(position: Int)
    }
}

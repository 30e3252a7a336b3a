/*
 * Binds a list of bank entries into RecyclerView rows that show each bank's icon and name. Tapping
 * a row passes that row's item to the listener's getBankNameAndIcon. BankListBottomMenu creates
 * one of these adapters from its own item list and listener.
 */
package com.galsalor.user.verify

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.galsalor.R
import com.galsalor.model.BankListItem
import java.util.ArrayList

class BankListAdapter(private val mItems: ArrayList<BankListItem>, private val mListener: BankListBottomMenu.BankListBottomListener)
    : RecyclerView.Adapter<BankListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // attachToRoot is false so that the RecyclerView, not the inflater, attaches the row to
        // the parent.
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_bank_name, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.bind(mItems[position])

        // A new click listener is set on every bind and replaces the one left from the row's
        // previous item. The item is read from the list by position when the tap happens.
        holder.itemView.findViewById<LinearLayout>(R.id.itemBank).setOnClickListener {

            mListener.getBankNameAndIcon(mItems[position])
        }
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        fun bind(item: BankListItem) {

            itemView.findViewById<ImageView>(R.id.imageBankIcon).also {
                // item.icon is used as a drawable resource id and is resolved against the row's
                // context.
                it.setImageDrawable(ContextCompat.getDrawable(itemView.context, item.icon))
            }

            itemView.findViewById<TextView>(R.id.textBankName).also {
                it.text = item.name
            }
        }
    }
}

/*
 * Shows a list of redeem history records in a RecyclerView, one inflated row per History item. The
 * adapter passes the same type to every row, and that type picks which statuses the row responds
 * to. The pending type handles PENDING and CONFIRM, and the done type handles DONE and REJECT.
 * After the status part, every row is filled with the invoice slug, the reward type, the shakes
 * used, the creation date and the reward value, all taken from the first reward.
 */
package com.galsalor.user.history

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.galsalor.R
import com.galsalor.model.History
import com.galsalor.utils.TextUtils

/**
 * Holds the list as given and one type that applies to all rows, so pending and done histories
 * each need their own adapter instance.
 */
class RedeemItemAdapter(
        private val mItems: ArrayList<History>,
        private val mType: Int) : RecyclerView.Adapter<RedeemItemAdapter.ViewHolder>() {

    /**
     * The two TYPE values are matched against the type passed to bind, and the STATUS strings are
     * compared with History.status using exact, case-sensitive equality.
     */
    companion object {
        const val TYPE_REDEEM_PENDING = 0
        const val TYPE_REDEEM_DONE = 1
        const val STATUS_PENDING = "PENDING"
        const val STATUS_CONFIRM = "CONFIRM"
        const val STATUS_DONE = "DONE"
        const val STATUS_REJECT = "REJECT"
    }

    /**
     * Passes false for attachToRoot because RecyclerView attaches the row view itself; the parent
     * is still used to resolve the layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_history_redeem, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    /**
     * Every position is bound with the adapter-wide type, so rows differ only by their own History
     * data.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mItems[position]

        holder.bind(item,mType)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: History, type: Int) {
            // Uses the item view's context as receiver so the getString calls below resolve the
            // app's string resources.
            with(itemView.context) {
                // A type other than the two constants skips the status block entirely, and a
                // status that doesn't match its branch leaves the status views unchanged.
                when (type) {
                    TYPE_REDEEM_PENDING -> {
                        // Redeem status
                        if (item.status == STATUS_PENDING) {
                            itemView.findViewById<TextView>(R.id.textRedeemStatus)
                                    .apply {
                                        text = getString(R.string.msg_status_pending_redeem_pending)
                                        // The first argument sets the icon at the start of the
                                        // text, and each 0 means no drawable on that side.
                                        setCompoundDrawablesWithIntrinsicBounds(
                                                R.drawable.ic_status_pending, 0, 0, 0)
                                    }
                        }
                        else if (item.status == STATUS_CONFIRM) {
                            itemView.findViewById<TextView>(R.id.textRedeemStatus)
                                    .apply {
                                        text = getString(R.string.msg_status_pending_redeem_success)
                                        setCompoundDrawablesWithIntrinsicBounds(
                                                R.drawable.ic_status_success, 0, 0, 0)
                                    }
                        }

                        // Hide the done message
                        itemView.findViewById<LinearLayout>(R.id.layoutDoneRedeemMsg)
                                .apply {
                                    // GONE hides the layout and also removes its space, so pending
                                    // rows are laid out as if the done message did not exist.
                                    visibility = View.GONE
                                }
                    }

                    TYPE_REDEEM_DONE -> {
                        // Redeem status and message
                        if (item.status == STATUS_DONE) {
                            itemView.findViewById<TextView>(R.id.textRedeemStatus)
                                    .apply {
                                        text = getString(R.string.msg_status_done_redeem_success)
                                        setCompoundDrawablesWithIntrinsicBounds(
                                                R.drawable.ic_status_success, 0, 0, 0)
                                    }
                            // The transfer date goes through the same reordering as the creation
                            // date before it is placed into the formatted message.
                            itemView.findViewById<TextView>(R.id.textRedeemMsg)
                                    .apply {
                                        text = getString(R.string.msg_redeem_transfer,
                                                convertDateFromFormat(item.transferDate))
                                    }
                        }
                        else if (item.status == STATUS_REJECT) {
                            itemView.findViewById<TextView>(R.id.textRedeemStatus)
                                    .apply {
                                        text = getString(R.string.msg_status_done_redeem_error)
                                        setCompoundDrawablesWithIntrinsicBounds(
                                                R.drawable.ic_status_error, 0, 0, 0)
                                    }

                            itemView.findViewById<TextView>(R.id.textRedeemMsg)
                                    .apply {
                                        // A rejected redeem shows the message text carried by the
                                        // item, not a string resource.
                                        text = item.message
                                    }
                        }

                    }

                }
                itemView.findViewById<TextView>(R.id.textRedeemInvoice)
                        .apply {
                            text = getString(R.string.msg_redeem_invoice, item.slug)
                        }

                // This reads only the first element of rewards, so the list must hold at least one
                // entry; any type other than "CASH" leaves this text unchanged.
                if (item.rewards[0].type == "CASH") {
                    itemView.findViewById<TextView>(R.id.textRedeemType)
                            .apply {
                                text = getString(R.string.msg_redeem_type,
                                        "เงิน")
                            }
                }

                itemView.findViewById<TextView>(R.id.textRedeemUsed)
                        .apply {
                            // The shakes spent come from the first reward and are formatted by
                            // TextUtils before they are inserted into the template.
                            text = getString(R.string.msg_redeem_used,
                                    TextUtils().convertNumberToString(item.rewards[0].shakes))
                        }

                itemView.findViewById<TextView>(R.id.textRedeemDate)
                        .apply {
                            text = getString(R.string.msg_redeem_date,
                                    convertDateFromFormat(item.dateCreated))
                        }

                itemView.findViewById<TextView>(R.id.textRewardValue)
                        .apply {
                            text = TextUtils().convertNumberToString(item.rewards[0].values)
                        }
            }
        }

        // Turns "yyyy-MM-ddT..." into "dd-MM-yyyy"
        private fun convertDateFromFormat(date: String): String{
            // Splits on "T" and keeps the first part, then splits that on "-" and writes its
            // fields in reverse order; the part must have at least three dash-separated fields or
            // indexing throws.
            return "${date.split("T")[0].split("-")[2]}-${date.split("T")[0].split("-")[1]}-${date.split("T")[0].split("-")[0]}"
        }
    }

}

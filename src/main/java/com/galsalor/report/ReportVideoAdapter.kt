/*
 * Lists report reasons in a RecyclerView, one row per ReportReasons entry showing its message
 * text. A tap on a row's text goes to the listener as that row's position, so the caller can look
 * up the reason in its own list.
 */
package com.galsalor.report

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galsalor.R
import com.galsalor.model.ReportReasons
import kotlinx.android.synthetic.main.item_report_video.view.*

class ReportVideoAdapter(private val mReason: ArrayList<ReportReasons>,
                         private val mListener: ReportUserVideoListener) :
        RecyclerView.Adapter<ReportVideoAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportVideoAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_report_video, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mReason.size
    }

    override fun onBindViewHolder(holder: ReportVideoAdapter.ViewHolder, position: Int) {
        holder.bind(mReason[position])

        // The position passed is the index into mReason, which the listener uses to pick the
        // reason; only the text view takes the click, not the whole row.
        holder.itemView.textReport.setOnClickListener {
            mListener.onReportVideo(position)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: ReportReasons) {
            val textResult: TextView = itemView.findViewById(R.id.textReport)
            textResult.text = item.message
        }
    }

    interface ReportUserVideoListener {
        fun onReportVideo(position: Int)
    }
}

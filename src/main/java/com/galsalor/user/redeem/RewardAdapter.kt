/*
 * Lists redeemable rewards, each with its picture, reward value and shake cost. Rewards the user
 * cannot afford, judged by the shake count passed in, are greyed out. Tapping an enabled item
 * flashes a border for 1.5 seconds. It also reports the item's position, shakes and value to the
 * listener, which picks the next step.
 */
package com.galsalor.user.redeem

import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.galsalor.ImageLoader
import com.galsalor.R
import com.galsalor.model.RedeemItems
import com.galsalor.utils.TextUtils

import java.util.ArrayList

class RewardAdapter(private val mItems: ArrayList<RedeemItems>, private val mListener: RewardListener, private val mCurrentShakes: Int) : RecyclerView.Adapter<RewardAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_redeem_reward, parent, false))
    }

    override fun getItemCount(): Int = mItems.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mItems[position], mCurrentShakes)
        // A new listener is set on every bind, so the captured position matches the item now shown
        // in this recycled holder.
        holder.itemView.findViewById<LinearLayout>(R.id.buttonRedeemReward).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                holder.itemView.background = ContextCompat.getDrawable(holder.itemView.context, R.drawable.rect_round_border_redeem)
                // After 1500 ms the normal rounded background is restored. The delay runs on a
                // Handler tied to the current thread's looper.
                Handler().postDelayed({
                    holder.itemView.background = ContextCompat.getDrawable(holder.itemView.context, R.drawable.rect_round_conner_redeem)
                }, 1500)
                mListener.gotoRedeemReward(position, mItems[position].shakes, mItems[position].values)
            }
        })
    }

    interface RewardListener {
        fun gotoRedeemReward(position: Int, shakes: Int, value: Int)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: RedeemItems, mCurrentShakes: Int) {
            ImageLoader.getInstance().loadImageReward(item.pictureUrl, itemView.findViewById<ImageView>(R.id.imageReward))

            itemView.findViewById<TextView>(R.id.textRewardValue).text = TextUtils().convertNumberToString(item.values)
            itemView.findViewById<TextView>(R.id.textShakesValue).text = TextUtils().convertNumberToString(item.shakes)

            // Affordability is a plain comparison. With 300 shakes, a 500-shake item is disabled
            // and covered by the overlay, while a 300-shake item stays enabled.
            if (mCurrentShakes < item.shakes) {
                itemView.findViewById<LinearLayout>(R.id.buttonRedeemReward).isEnabled = false
                itemView.findViewById<FrameLayout>(R.id.layoutItem).foreground = ContextCompat.getDrawable(itemView.context, R.drawable.foreground_disable_redeem)
            } else {
                // Both branches set the state because holders are reused, so a holder that was
                // earlier bound as disabled must be reset.
                itemView.findViewById<LinearLayout>(R.id.buttonRedeemReward).isEnabled = true
                itemView.findViewById<FrameLayout>(R.id.layoutItem).foreground = null
            }
        }
    }
}

/*
 * Sends a single shake for the video at the stored adapter position and animates that row, using
 * the adapter's manager for the access token and coin balance. The request starts first, and the
 * fade-out animation and pushed button image are set right after without waiting for the reply.
 * Success and failure both clear the coin message text and its drawables. Only success also stores
 * the new balance and adds the shake rate to the shown total.
 */
package com.galsalor.view

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.R
import com.galsalor.animation.AnimationView
import com.galsalor.model.ShakesResponse
import com.galsalor.shakes.ShakesListener
import com.galsalor.shakes.ShakesPresenter

class SendShakeRunnable(
        private val adapter: PlayerAdapter,
        private val itemsView: View,
        private val position: Int
        )
    :Runnable {
    override fun run() {
        ShakesPresenter(object : ShakesListener {
            override fun onSendShakesSuccess(response: ShakesResponse) {
                adapter.manager.setCurrentCoins(response.coinsBalance)
                itemsView.findViewById<TextView>(R.id.msgUseCoins).text = ""

                itemsView.findViewById<TextView>(R.id.msgUseCoins).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

                // For example, a shown total of "12" with an mShakeRate of 5 becomes "17". The
                // shown text has to parse as a whole number.
                val shakesTotal = Integer.parseInt(itemsView.findViewById<TextView>(R.id.textVideoShakes).text.toString())
                itemsView.findViewById<TextView>(R.id.textVideoShakes).text = "${shakesTotal + adapter.mShakeRate}"

            }

            override fun onSendShakesFailure(error: FuelError) {
                itemsView.findViewById<TextView>(R.id.msgUseCoins).text = ""

                itemsView.findViewById<TextView>(R.id.msgUseCoins).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }

        }).sendShakes(adapter.manager.accessToken, 1, adapter.mItems[position].slug)
        itemsView.findViewById<AnimationView>(R.id.animationShakes).setAnimationDrawable(R.drawable.anim_shake_fade_out)
        itemsView.findViewById<AnimationView>(R.id.animationShakes).startAnimation()
        itemsView.findViewById<ImageView>(R.id.buttonShake).background = ContextCompat.getDrawable(itemsView.context, R.drawable.ic_shake_push_15)
    }
}

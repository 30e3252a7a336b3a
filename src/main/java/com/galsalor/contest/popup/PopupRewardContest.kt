/*
 * Shows a full-screen dialog for a single contest reward: the contest title, the shake amount, and
 * a trophy, ribbon, label and colour chosen by reward type. newInstance stores the title and a
 * Rewards parcelable in the arguments, and onViewCreated reads them back. The type string selects
 * one of four styles: "top_1", "top_2", "top_3" or "honorable". Any other value leaves the
 * layout's default images and text in place. The close button is the only control, and it
 * dismisses the dialog.
 */
package com.galsalor.contest.popup

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import com.galsalor.R
import com.galsalor.model.Rewards
import com.galsalor.utils.TextUtils

class PopupRewardContest : DialogFragment() {

    override fun onStart() {
        super.onStart()
        // Stretches the dialog window to full screen each time the fragment starts.
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_popup_reward, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Removes the title bar and sets a full-screen, transparent-coloured background before the
        // content is filled in.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog!!.window!!.setBackgroundDrawableResource(R.color.bg_popup_transparent)
        setStyle(DialogFragment.STYLE_NO_INPUT, android.R.style.Theme)
        requireView().findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            dismiss()
        }
        // bringToFront moves a view to the end of its parent's child list, so it draws above its
        // siblings. If the ribbon and its label share a parent, raising the ribbon first and the
        // label second leaves the label drawn over the ribbon.
        requireView().findViewById<ImageView>(R.id.rewardRibbin).bringToFront()
        requireView().findViewById<TextView>(R.id.rewardText).bringToFront()
        // A missing title yields null, which shows as empty text.
        requireView().findViewById<TextView>(R.id.contestName).text = arguments!!.getString(ARG_TITLE)
        // The cast throws when no reward was stored, so callers must pass a non-null Rewards even
        // though newInstance accepts null.
        val rewards = arguments!!.getParcelable<Rewards>(ARG_REWARD) as Rewards
        // The shake amount is shown the same way for every reward type, before the type-specific
        // styling below.
        requireView().findViewById<TextView>(R.id.rewardShakes).text = TextUtils().convertShakeToString(rewards.shakes)
        // There is no else branch, so an unrecognised type keeps the layout's default trophy,
        // ribbon, label and colour.
        when (rewards.type) {
            "top_1" -> {
                // For example, "top_2" takes the next branch and gives the second trophy, a blue
                // ribbon, the 2nd-place title and the popup_reward_2nd colour.
                requireView().findViewById<ImageView>(R.id.rewardTrophy).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_trophy_1_large))
                requireView().findViewById<ImageView>(R.id.rewardRibbin).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_ribbin_red))
                requireView().findViewById<TextView>(R.id.rewardText).text = context?.getString(R.string.title_reward_1st)
                // The colour goes to rewardTextColor, a view separate from the rewardText label
                // set just above.
                requireView().findViewById<TextView>(R.id.rewardTextColor).setTextColor(ContextCompat.getColor(context!!, R.color.popup_reward_1st))
            }
            "top_2" -> {
                requireView().findViewById<ImageView>(R.id.rewardTrophy).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_trophy_2_large))
                requireView().findViewById<ImageView>(R.id.rewardRibbin).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_ribbin_blue))
                requireView().findViewById<TextView>(R.id.rewardText).text = context?.getString(R.string.title_reward_2nd)
                requireView().findViewById<TextView>(R.id.rewardTextColor).setTextColor(ContextCompat.getColor(context!!, R.color.popup_reward_2nd))
            }
            "top_3" -> {
                requireView().findViewById<ImageView>(R.id.rewardTrophy).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_trophy_3_large))
                requireView().findViewById<ImageView>(R.id.rewardRibbin).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_ribbin_purple))
                requireView().findViewById<TextView>(R.id.rewardText).text = context?.getString(R.string.title_reward_3rd)
                requireView().findViewById<TextView>(R.id.rewardTextColor).setTextColor(ContextCompat.getColor(context!!, R.color.popup_reward_3rd))
            }
            "honorable" -> {
                // Honorable mentions reuse the fourth-place trophy, title and colour, with a brown
                // ribbon.
                requireView().findViewById<ImageView>(R.id.rewardTrophy).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_trophy_4_large))
                requireView().findViewById<ImageView>(R.id.rewardRibbin).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_ribbin_brown))
                requireView().findViewById<TextView>(R.id.rewardText).text = context?.getString(R.string.title_reward_4th)
                requireView().findViewById<TextView>(R.id.rewardTextColor).setTextColor(ContextCompat.getColor(context!!, R.color.popup_reward_4th))
            }
        }
    }

    companion object {
        const val ARG_TITLE = "PopupRewardContest:title"
        const val ARG_REWARD = "PopupRewardContest:reward"

        /**
         * The title becomes the contestName text; rewards is nullable here, but onViewCreated
         * requires it to be present.
         */
        fun newInstance(title: String, rewards: Rewards?): PopupRewardContest {
            val fragment = PopupRewardContest()
            val args = Bundle()
            args.putString(ARG_TITLE, title)
            args.putParcelable(ARG_REWARD, rewards)
            fragment.arguments = args
            return fragment
        }
    }
}

/*
 * Shows a full-screen summary of a week of daily check-ins. newInstance packs the number of days
 * accessed and the list of per-day reward amounts into the fragment arguments, and onViewCreated
 * reads them back to mark the first N of seven day tiles as received and to label every tile with
 * its reward. The window is sized to match its parent in onViewCreated and again in onStart.
 * Create the popup through newInstance, because onViewCreated dereferences the arguments with !!.
 */
package com.galsalor.reward

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.galsalor.R
import com.galsalor.login.UserLoginManager

class DailyCheckInPopup : DialogFragment() {

    companion object {
        const val ARG_WEEKLY_ACCESS = "data:weekly_access"
        const val ARG_ACHIEVEMENTS_RATE = "data:achievements_rate"
        /**
         * The list must hold at least seven entries, because tiles 1 to 7 read indices 0 to 6 with
         * no bounds check. If weeklyData is above 7, only seven tiles are marked. If it is 0 or
         * negative, no tile is marked, but the number still appears in the summary text.
         */
        fun newInstance(weeklyData : Int, achievementsRate: ArrayList<Int>) : DailyCheckInPopup {
            val fragment = DailyCheckInPopup()
            val args = Bundle().apply {
                putInt(ARG_WEEKLY_ACCESS, weeklyData)
                putIntegerArrayList(ARG_ACHIEVEMENTS_RATE, achievementsRate)
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * This runs after the dialog window exists, so the match-parent size is applied again here;
     * this keeps the full-screen layout in place when the popup is shown.
     */
    override fun onStart() {
        super.onStart()
        val window = dialog.window
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.layout_popup_summary_daily, container)

    /**
     * Assigned in onViewCreated, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mPrefManager : UserLoginManager
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = dialog.window

        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window.setBackgroundDrawableResource(R.color.bg_popup_transparent)
        setStyle(STYLE_NO_INPUT, android.R.style.Theme)

        mPrefManager = UserLoginManager(context)
        // bringToFront moves the ribbon and the header to the top of their parent's child order,
        // so they draw over the day tiles.
        view.findViewById<ImageView>(R.id.rewardRibbin).bringToFront()
        view.findViewById<TextView>(R.id.textHeaderReward).bringToFront()

        view.findViewById<ImageView>(R.id.buttonClose).setOnClickListener {
            dismiss()
        }

        // Example: weeklyAccess = 3 runs the loop for i = 1, 2, 3 and overlays the received
        // drawable on tiles 1 to 3 only. Any i above 7 matches no branch and does nothing.
        val weeklyAccess = arguments!!.getInt(ARG_WEEKLY_ACCESS)
        var i = 1
        while (i <= weeklyAccess) {
            when (i) {
                1 -> { view.findViewById<FrameLayout>(R.id.layoutGetDaily1day).foreground = ContextCompat.getDrawable(context!!, R.drawable.drawable_get_daily_reward) }
                2 -> { view.findViewById<FrameLayout>(R.id.layoutGetDaily2day).foreground = ContextCompat.getDrawable(context!!, R.drawable.drawable_get_daily_reward) }
                3 -> { view.findViewById<FrameLayout>(R.id.layoutGetDaily3day).foreground = ContextCompat.getDrawable(context!!, R.drawable.drawable_get_daily_reward) }
                4 -> { view.findViewById<FrameLayout>(R.id.layoutGetDaily4day).foreground = ContextCompat.getDrawable(context!!, R.drawable.drawable_get_daily_reward) }
                5 -> { view.findViewById<FrameLayout>(R.id.layoutGetDaily5day).foreground = ContextCompat.getDrawable(context!!, R.drawable.drawable_get_daily_reward) }
                6 -> { view.findViewById<FrameLayout>(R.id.layoutGetDaily6day).foreground = ContextCompat.getDrawable(context!!, R.drawable.drawable_get_daily_reward) }
                7 -> { view.findViewById<FrameLayout>(R.id.layoutGetDaily7day).foreground = ContextCompat.getDrawable(context!!, R.drawable.drawable_get_daily_reward) }
            }
            i++
        }
        // The count is passed as a string into the msg_summary_daily format resource.
        view.findViewById<TextView>(R.id.textSummaryDaysLogin).text = context?.getString(R.string.msg_summary_daily, weeklyAccess.toString())

        // This throws NullPointerException if the list was not supplied in the arguments.
        val achievementRate = arguments?.getIntegerArrayList(ARG_ACHIEVEMENTS_RATE)!!

        // Each tile label comes from the entry at position (day - 1). For example,
        // achievementRate[0] = 10 gives tile 1 the label "x10".
        view.findViewById<TextView>(R.id.textValueDaily1day).text = setRewardText(achievementRate[0])
        view.findViewById<TextView>(R.id.textValueDaily2day).text = setRewardText(achievementRate[1])
        view.findViewById<TextView>(R.id.textValueDaily3day).text = setRewardText(achievementRate[2])
        view.findViewById<TextView>(R.id.textValueDaily4day).text = setRewardText(achievementRate[3])
        view.findViewById<TextView>(R.id.textValueDaily5day).text = setRewardText(achievementRate[4])
        view.findViewById<TextView>(R.id.textValueDaily6day).text = setRewardText(achievementRate[5])
        view.findViewById<TextView>(R.id.textValueDaily7day).text = setRewardText(achievementRate[6])
    }

    /**
     * Builds the label instead of setting it: a reward of 5 gives "x5".
     */
    private fun setRewardText(reward : Int) = "x" + reward.toString()
}

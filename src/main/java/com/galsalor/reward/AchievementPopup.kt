/*
 * Full-screen dialog that congratulates the user on an achievement and shows the reward it earned.
 * A caller builds it with newInstance, which stores one of the POPUP_* codes in the fragment
 * arguments. onViewCreated reads that code back and uses it twice: once to pick the header
 * message, and once to pick which ConfigsManager reward amount to format into the reward text.
 * Both close controls only dismiss the dialog.
 */
package com.galsalor.reward

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.galsalor.R
import com.galsalor.config.ConfigsManager

class AchievementPopup : DialogFragment() {

    companion object {
        const val PARAM_FIRST_LOGIN = "FIRST_LOGIN"
        const val PARAM_FIRST_UPLOAD = "FIRST_UPLOAD"
        const val PARAM_DAILY_COMMENT = "DAILY_COMMENT"
        const val PARAM_DAILY_SHARE = "DAILY_SHARE"

        /**
         * onViewCreated maps each of these codes to a header string and a reward amount. Any other
         * value falls to the generic daily-reward header and a bare "0".
         */
        const val POPUP_FIRST_LOGIN = 1
        const val POPUP_FIRST_UPLOAD = 2
        const val POPUP_DAILY_COMMENT = 3
        const val POPUP_DAILY_SHARE = 4

        /**
         * newInstance writes the case under this key and onViewCreated reads it back with the same
         * key, so the two must stay identical.
         */
        const val ARG_KEY_POPUP = "achievement_popup:case"
        /**
         * Putting the case in arguments rather than a field lets it survive when the framework
         * recreates the fragment through its no-argument constructor.
         */
        fun newInstance(popupCase: Int): AchievementPopup {

            val f = AchievementPopup()

            // Pass the popup case as an argument.
            val args = Bundle()
            args.putInt(ARG_KEY_POPUP, popupCase)
            f.arguments = args

            return f
        }
    }

    /**
     * Runs after the view is created, so the full-screen size is applied again each time the
     * fragment starts.
     */
    override fun onStart() {
        super.onStart()
        dialog!!.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The achievement popup reuses the daily reward layout, and onViewCreated fills in its
        // achievement-specific texts.
        return inflater.inflate(R.layout.layout_popup_daily_reward, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT)
        dialog!!.window!!.setBackgroundDrawableResource(R.color.bg_popup_transparent)
        setStyle(DialogFragment.STYLE_NO_INPUT, android.R.style.Theme)
        val popupRewardLayout = getView()!!.findViewById<RelativeLayout>(R.id.layoutReward)
        // bringToFront moves a view to the top of its parent's drawing order, so the view raised
        // last is drawn on top.
        popupRewardLayout.bringToFront()

        val buttonClose = getView()!!.findViewById<ImageView>(R.id.buttonClose)
        // Neither button claims anything here; both only close the popup.
        buttonClose.setOnClickListener {
            dismiss()
        }

        val buttonGetDaily = getView()!!.findViewById<Button>(R.id.buttonGetDailyReward)
        buttonGetDaily.setOnClickListener {
            dismiss()
        }

        // Raised after the reward panel, so the ribbon and the congratulation header are drawn
        // over it.
        getView()!!.findViewById<ImageView>(R.id.rewardRibbin).bringToFront()
        getView()!!.findViewById<TextView>(R.id.textCongratHeader).bringToFront()

        val argsBundle = getArguments()
        // getInt returns 0 when the key is absent, so a popup created without newInstance gets
        // case 0 and takes both else branches. The value is null only when there are no arguments
        // at all.
        var achievementCase: Int? = argsBundle?.getInt(ARG_KEY_POPUP)
        var textHeader:TextView = getView()!!.findViewById<TextView>(R.id.textHeaderReward)
        when(achievementCase) {
            POPUP_FIRST_LOGIN -> {
                textHeader.text = getString(R.string.msg_achievement_first_login)
            }
            POPUP_FIRST_UPLOAD -> {
                textHeader.text = getString(R.string.msg_achievement_first_upload)
            }
            POPUP_DAILY_COMMENT -> {
                textHeader.text = getString(R.string.msg_achievement_daily_comment)
            }
            POPUP_DAILY_SHARE -> {
                textHeader.text = getString(R.string.msg_achievement_daily_share)
            }
            else -> {
                textHeader.text = getString(R.string.msg_daily_get_reward)
            }
        }

        // Supplies the configured reward amount for each achievement case.
        var configsManager: ConfigsManager = ConfigsManager(context!!)
        // Only the else branch below shows this default; every known case overwrites it.
        var rewardValue:String = "0"
        var textReward:TextView = getView()!!.findViewById<TextView>(R.id.textGetDailyReward)
        // Example: POPUP_FIRST_UPLOAD turns rewardFirstUpload into text and passes it as the
        // format argument of msg_reward_value, while an unknown code skips formatting.
        when(achievementCase) {
            POPUP_FIRST_LOGIN -> {
                rewardValue = configsManager.rewardFirstLogin.toString()
                textReward!!.text = getString(R.string.msg_reward_value,rewardValue)
            }
            POPUP_FIRST_UPLOAD -> {
                rewardValue = configsManager.rewardFirstUpload.toString()
                textReward!!.text = getString(R.string.msg_reward_value,rewardValue)
            }
            POPUP_DAILY_COMMENT -> {
                rewardValue = configsManager.rewardDailyComment.toString()
                textReward!!.text = getString(R.string.msg_reward_value,rewardValue)
            }
            POPUP_DAILY_SHARE -> {
                rewardValue = configsManager.rewardDailyShare.toString()
                textReward!!.text = getString(R.string.msg_reward_value,rewardValue)
            }
            else -> {
                // Unknown case shows the bare "0" without formatting
                textReward!!.text = rewardValue
            }
        }
    }
}

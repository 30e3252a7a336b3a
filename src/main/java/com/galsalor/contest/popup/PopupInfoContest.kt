/*
 * Shows a full-screen dialog with a contest's cover, time left, join count, description and up to
 * four reward amounts. It must be built through newInstance, because onViewCreated reads the
 * Parcelable Contest and the time-left string back from the arguments with !! and throws without
 * them. The close and join buttons each log a Firebase event, with a bundle built from the same
 * contest, before they act. Joining asks the hosting activity for record permission when the user
 * is logged in, and otherwise opens the login popup.
 */
package com.galsalor.contest.popup

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.galsalor.ImageLoader
import com.galsalor.PermissionRequester
import com.galsalor.R
import com.galsalor.analytics.BundleAnalytics
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.login.LoginPopup
import com.galsalor.login.UserLoginManager
import com.galsalor.model.Contest
import com.galsalor.utils.TextUtils

class PopupInfoContest : DialogFragment() {

    /**
     * Set in onViewCreated; the click handlers that use it can only fire after that, so it is
     * initialised by then.
     */
    private lateinit var mFirebaseAnalyticsManager: FirebaseAnalyticsManager
    /**
     * Event names and screen name sent to Firebase; the join and close handlers log one event
     * each.
     */
    private val EVENT_CONTEST_INFO = "contestinfo_join"
    private val EVENT_CLOSE_INFO = "contestinfo_close"
    private val SCREEN_NAME = "contestinfo"

    override fun onStart() {
        super.onStart()
        // Stretches the dialog window to full screen each time the fragment starts.
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_popup_information, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Removes the title bar and gives the window a full-screen, transparent-coloured
        // background so that the layout fills it.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog!!.window!!.setBackgroundDrawableResource(R.color.bg_popup_transparent)
        setStyle(DialogFragment.STYLE_NO_INPUT, android.R.style.Theme)
        // The cast and !! throw if the fragment was not created through newInstance.
        val contest = arguments!!.getParcelable<Contest>(BUNDLE_CONTEST) as Contest
        // Needs both a context and an activity, so this only works while the fragment is attached.
        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(context!!, activity!!)
        mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_NAME)
        // A contest without a cover image throws here, through coverImage!!.
        ImageLoader.getInstance().loadCoverContestPopup(contest.coverImage!!, requireView().findViewById(R.id.contestCover))
        requireView().findViewById<TextView>(R.id.contestTimeLeft).text = arguments!!.getString(BUNDLE_TIMELEFT)
        // The msg_joins format string receives the contest's join count as its argument.
        requireView().findViewById<TextView>(R.id.contestCount).text = getString(R.string.msg_joins, contest.count)
        requireView().findViewById<TextView>(R.id.contestDetail).text = contest.description
        // checkNotNull throws IllegalStateException when rewards is null. An empty list leaves all
        // four reward fields as the layout defines them. With three rewards, only the 1st to 3rd
        // fields are filled and the 4th is left untouched.
        if (!checkNotNull(contest.rewards).isEmpty()) {
            requireView().findViewById<TextView>(R.id.rewardShake1st).text = TextUtils().convertShakeToString(contest.rewards!![0].shakes)
            if (contest.rewards!!.size > 1) requireView().findViewById<TextView>(R.id.rewardShake2nd).text = TextUtils().convertShakeToString(contest.rewards!![1].shakes)
            if (contest.rewards!!.size > 2) requireView().findViewById<TextView>(R.id.rewardShake3rd).text = TextUtils().convertShakeToString(contest.rewards!![2].shakes)
            if (contest.rewards!!.size > 3) requireView().findViewById<TextView>(R.id.rewardShake4th).text = TextUtils().convertShakeToString(contest.rewards!![3].shakes)
        }
        // Logs the close event with the contest bundle, then dismisses the dialog.
        requireView().findViewById<ImageView>(R.id.buttonClose).setOnClickListener {
            val bundle = BundleAnalytics(context!!).setBundleUploadFlowWithContest(contest)
            mFirebaseAnalyticsManager.sendLogEvent(EVENT_CLOSE_INFO, bundle)
            dismiss()

        }
        // Logs the join event first, whether or not the user is logged in.
        requireView().findViewById<Button>(R.id.buttonJoinContest).setOnClickListener {
            val bundle = BundleAnalytics(context!!).setBundleUploadFlowWithContest(contest)
            mFirebaseAnalyticsManager.sendLogEvent(EVENT_CONTEST_INFO, bundle)
            if(UserLoginManager(context).isLogin()){
                activity?.let {
                    // The host activity is cast to MultiplePermissionsListener, so it must
                    // implement that interface or this throws ClassCastException. The permission
                    // result goes to that activity, not to this dialog.
                    PermissionRequester(it, this@PopupInfoContest.activity as MultiplePermissionsListener).requestRecordPermission()
                }
                // Dismissing happens only on the logged-in path; a logged-out user keeps this
                // popup open beneath the login popup.
                dismiss()
            } else {
                // Opens the login popup in its upload-contest mode, using this fragment's manager
                // and the tag popup_login.
                LoginPopup.newInstance(LoginPopup.POPUP_UPLOAD_CONTEST,"").show(fragmentManager,"popup_login")
            }
        }

    }

    companion object {
        /**
         * The argument keys carry the class name as a prefix, which keeps them apart from other
         * bundle keys.
         */
        const val BUNDLE_CONTEST = "PopupInfoContest:contest"
        const val BUNDLE_TIMELEFT = "PopupInfoContest:timeleft"

        /**
         * Packs the contest and the preformatted time-left text into the arguments that
         * onViewCreated expects.
         */
        fun newInstance(contest: Contest, timeLeft: String): PopupInfoContest {
            val fragment = PopupInfoContest()
            val args = Bundle()
            args.putParcelable(BUNDLE_CONTEST, contest)
            args.putString(BUNDLE_TIMELEFT, timeLeft)
            fragment.arguments = args
            return fragment
        }
    }
}

/*
 * Shows the user settings screen. Its rows start BaseOptionActivity through newIntent with the
 * matching page code, and BaseOptionActivity then picks the fragment. Logout signs out both the
 * app's login manager and Facebook's LoginManager, then restarts MainActivity in a new, cleared
 * task. The fragment also puts its toolbar into the host activity's action bar and shows the app
 * name and installed version name.
 */
package com.galsalor.user

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.login.LoginManager
import com.galsalor.MainActivity
import com.galsalor.R
import com.galsalor.login.UserLoginManager

class OptionSettingFragment : Fragment() {

    companion object {
        fun newInstance(): OptionSettingFragment {
            return OptionSettingFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_option, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setToolbar()
        // The view from onCreateView is in place by the time onViewCreated runs, so this.view!!
        // does not fail here.
        this.view!!.findViewById<RelativeLayout>(R.id.buttonVerify).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                gotoOptionSettingItem(BaseOptionActivity.OPTION_VERIFY_ACCOUNT)
            }
        })

        this.view!!.findViewById<RelativeLayout>(R.id.buttonRedeem).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                gotoOptionSettingItem(BaseOptionActivity.OPTION_REDEEM_SHAKES)
            }
        })

        this.view!!.findViewById<RelativeLayout>(R.id.buttonHistory).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                gotoOptionSettingItem(BaseOptionActivity.OPTION_REDEEM_HISTORY)
            }
        })

        this.view!!.findViewById<RelativeLayout>(R.id.buttonBlockUser).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                gotoOptionSettingItem(BaseOptionActivity.OPTION_BLOCKLIST_USER)
            }
        })

        this.view!!.findViewById<TextView>(R.id.buttonLogout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The Facebook session is cleared as well, so a later login has to go through
                // Facebook again.
                UserLoginManager(context).userLogout()
                LoginManager.getInstance().logOut()
                val intent = Intent(activity, MainActivity::class.java)
                // CLEAR_TASK together with NEW_TASK removes every activity in the task, so
                // pressing back after logout cannot return to logged-in screens.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }
        })

        this.view!!.findViewById<TextView>(R.id.textAppName).text = getString(R.string.app_name)
        // Reads versionName from the package manager with flags 0. A detached fragment would throw
        // at activity!!.
        this.view!!.findViewById<TextView>(R.id.textAppVersion).text = activity!!.packageManager.getPackageInfo(activity?.packageName, 0).versionName
    }

    /**
     * The option code travels as the BUNDLE_OPTION_PAGE extra, which BaseOptionActivity reads in
     * onCreate and onResume.
     */
    private fun gotoOptionSettingItem(option:Int){
        startActivity(BaseOptionActivity.newIntent(context, option))
    }

    private fun setToolbar(){
        // The toolbar lives in this fragment's layout, so the host's action bar changes along with
        // this view.
        val toolbar = view!!.findViewById<Toolbar>(R.id.toolbar)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(ContextCompat.getDrawable(toolbar.context, R.drawable.ic_back))
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.onBackPressed()
            }
        })
        // Clears the default title so that only the toolbar's own layout text is shown.
        activity?.title = ""
    }
}

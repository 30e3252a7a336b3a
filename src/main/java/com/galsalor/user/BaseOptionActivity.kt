/*
 * Hosts one of several option pages, chosen by an int extra that newIntent writes and that
 * onCreate and onResume read into mPage. History and blocklist pages put their fragment in right
 * away. Verify and redeem pages wait for VerifyPresenter to deliver the account status to
 * getVerifyDataSuccess, and that callback chooses the fragment. The status is kept in mStatus,
 * which decides whether the edit-verify menu item is shown, including after a delayed check in
 * onBackPressed. setToolbar sets the title from the same mPage.
 */
package com.galsalor.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.R
import com.galsalor.login.UserLoginManager
import com.galsalor.model.VerifyData
import com.galsalor.user.history.HistoryRedeemFragment
import com.galsalor.user.history.RedeemInfoPopup
import com.galsalor.user.redeem.RedeemFragment
import com.galsalor.user.unblock.BlocklistFragment
import com.galsalor.user.verify.SubmitVerifyFragment
import com.galsalor.user.verify.VerifyActivity
import com.galsalor.user.verify.VerifyDetailFragment
import com.galsalor.user.verify.VerifyPresenter

class BaseOptionActivity : AppCompatActivity(), VerifyPresenter.GetVerifyListener {
    /**
     * This stays null until onCreateOptionsMenu runs, so every write to it checks for null first.
     */
    private var editVerifyItem: MenuItem? = null
    /**
     * Keeps savedInstanceState so the asynchronous callback can tell a fresh start from a
     * recreation in which the fragment manager has already restored the fragment.
     */
    private var mBundle:Bundle? = null
    private var mPage:Int = 0
    /**
     * onPrepareOptionsMenu reads this, which relies on the framework running onCreateOptionsMenu
     * first.
     */
    private lateinit var infoItem: MenuItem
    /**
     * This is set only in getVerifyDataSuccess, so readers check isInitialized before they use it.
     */
    private lateinit var mStatus:String

    companion object {

        const val OPTION_VERIFY_ACCOUNT = 1
        const val OPTION_REDEEM_SHAKES = 2
        const val OPTION_REDEEM_HISTORY = 3
        const val OPTION_BROADCAST_MSG = 4
        const val OPTION_BLOCKLIST_USER = 5
        const val BUNDLE_OPTION_PAGE = "option:page"

        fun newIntent(context: Context?, page:Int): Intent {
            val intent = Intent(context, BaseOptionActivity::class.java)
            val bundle = Bundle()
            bundle.putInt(BUNDLE_OPTION_PAGE ,page)
            intent.putExtras(bundle)

            return intent
        }
    }

    /**
     * Requests the status again each time the activity comes to the foreground, including right
     * after onCreate. Each success replaces the container fragment while mBundle is null.
     */
    override fun onResume() {
        super.onResume()
        // A missing extra gives 0, which matches no page: nothing is placed in the container and
        // the title is empty.
        mPage = intent.extras.getInt(BUNDLE_OPTION_PAGE)
        if (mPage == OPTION_VERIFY_ACCOUNT || mPage == OPTION_REDEEM_SHAKES) VerifyPresenter().getVerifyAccount(this, UserLoginManager(this).getAccessToken())

        setToolbar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_option)

        mPage = intent.extras.getInt(BUNDLE_OPTION_PAGE)
        mBundle = savedInstanceState
        when(mPage) {

            OPTION_VERIFY_ACCOUNT, OPTION_REDEEM_SHAKES -> {
                VerifyPresenter().getVerifyAccount(this, UserLoginManager(this).getAccessToken())
            }

            OPTION_REDEEM_HISTORY -> {
                // On recreation the fragment manager restores the earlier fragment, so adding a
                // new one would stack a duplicate.
                if (savedInstanceState == null)
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.container, HistoryRedeemFragment())
                        .commit()
            }

            OPTION_BLOCKLIST_USER -> {
                if (savedInstanceState == null)
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.container, BlocklistFragment())
                        .commit()
            }

        }

        setToolbar()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_verify, menu)
        editVerifyItem = menu!!.findItem(R.id.menu_edit_verify)
        infoItem = menu.findItem(R.id.menu_info)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when(item?.itemId){
            R.id.menu_edit_verify -> {
                startActivity(Intent(this , VerifyActivity::class.java))
                // The item is hidden while VerifyActivity is open. onBackPressed shows it again
                // later if the status is "CONFIRM".
                if (editVerifyItem != null) editVerifyItem?.isVisible = false
                true
            }

            R.id.menu_info -> {
                RedeemInfoPopup(this).showDialog()
                true
            }
            else -> false
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The menu is re-prepared after every invalidation, and the edit item is hidden each time.
        // Only getVerifyDataSuccess and the delayed back handler show it.
        if (editVerifyItem != null) editVerifyItem?.isVisible = false
        infoItem.isVisible = mPage == OPTION_REDEEM_HISTORY
        return true
    }

    private fun setToolbar(){
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_back))
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
        // Clears the default action bar title because the page title goes into the custom
        // textToolbar instead.
        title = ""

        val textToolbar = findViewById<TextView>(R.id.textToolbar)
        val title:String
        when(mPage) {
            OPTION_VERIFY_ACCOUNT -> title = getString(R.string.msg_user_verity)
            OPTION_REDEEM_SHAKES -> title = getString(R.string.msg_redeem_shakes)
            OPTION_REDEEM_HISTORY -> title = getString(R.string.title_history_redeem)
            OPTION_BLOCKLIST_USER -> title = getString(R.string.title_account_block_user)
            else -> title = ""
        }
        textToolbar.text = title
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // Runs 1000 ms after the default back handling, which may already have popped a fragment
        // or finished the activity.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                // The isInitialized check covers a back press that happens before the status
                // request has returned.
                if (mPage == OPTION_VERIFY_ACCOUNT && ::mStatus.isInitialized && mStatus == "CONFIRM") {
                    if (editVerifyItem != null) editVerifyItem?.isVisible = true
                }
            }
        }, 1000)
    }

    /**
     * With mPage == OPTION_VERIFY_ACCOUNT, a status of "NO" shows SubmitVerifyFragment. Any other
     * status, for example "CONFIRM", shows VerifyDetailFragment, and "CONFIRM" also reveals the
     * edit item. The redeem page passes the raw status on to RedeemFragment.
     */
    override fun getVerifyDataSuccess(data: VerifyData) {
        mStatus = data.status
        if (mPage == OPTION_VERIFY_ACCOUNT) {
            if (mStatus == "NO") {
                if (mBundle == null)
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.container, SubmitVerifyFragment.newInstance(data))
                        .commit()
            }else {
                if (mStatus == "CONFIRM" && editVerifyItem != null) editVerifyItem?.isVisible = true
                if (mBundle == null)
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.container, VerifyDetailFragment.newInstance(data))
                        .commit()
            }
        } else if (mPage == OPTION_REDEEM_SHAKES) {
            if (mBundle == null)
                supportFragmentManager.beginTransaction()
                    .replace(R.id.container, RedeemFragment.newInstance(mStatus))
                    .commit()
        }
    }

    /**
     * On failure the container is left as it was and no fragment is placed.
     */
    override fun getVerifyDataFailure(error: FuelError) {
    }
}

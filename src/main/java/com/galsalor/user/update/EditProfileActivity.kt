/*
 * Hosts the profile editor: the caller builds the launch intent with a UserProfile parcelable, and
 * onCreate reads it back and hands it to EditProfileFragment, which does the editing. The toolbar
 * shows a close icon whose tap goes through onBackPressed, the same path as the back key.
 */
package com.galsalor.user.update

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import com.galsalor.R
import com.galsalor.model.UserProfile

class EditProfileActivity : AppCompatActivity() {

    companion object {
        const val BUNDLE_USER_PROFILE = "user:profile"

        fun newIntent(context: Context?, profile: UserProfile): Intent {
            val intent = Intent(context, EditProfileActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelable(BUNDLE_USER_PROFILE, profile)
            intent.putExtras(bundle)

            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_user_edit)

        // Both the extras and the profile are required, so an intent not built by newIntent fails
        // here.
        val profile = intent.extras!!.getParcelable<UserProfile>(BUNDLE_USER_PROFILE) as UserProfile

        // On recreation the fragment manager restores the existing fragment, so adding a new one
        // here would stack a duplicate.
        if (savedInstanceState == null)
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container, EditProfileFragment.newInstance(profile))
                    .commit()

        setToolbar()
    }

    private fun setToolbar() {
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_close_white)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
        title = ""
    }

}

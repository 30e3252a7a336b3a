/*
 * Opens a notification link in one of two ways: a link containing the app's website string goes to
 * DeepLinkActivity in a fresh task, and any other link is shown in NotificationWebViewFragment.
 * newIntent writes the link under BUNDLE_KEY_URL, which onCreate reads back.
 */
package com.galsalor.notification.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Window
import com.galsalor.R
import com.galsalor.deeplink.DeepLinkActivity

class NotificationWebViewActivity: AppCompatActivity() {

    lateinit var url: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        setContentView(R.layout.activity_notification)
        url = intent.extras!!.getString(BUNDLE_KEY_URL)
        // This is a substring test, so the website text anywhere in the link, not only in its
        // host, selects the deep link path.
        if (url.contains(getString(R.string.app_website))) {
            val intent = DeepLinkActivity.newIntent(this, Uri.parse(url))
            // CLEAR_TASK together with NEW_TASK clears the current task, this activity included,
            // before DeepLinkActivity starts.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, NotificationWebViewFragment.newInstance(url))
                .commit()
        }
    }

    companion object {
        const val BUNDLE_KEY_URL = "noti:url"

        fun newIntent(context: Context?, url: String?): Intent {
            val intent = Intent(context, NotificationWebViewActivity::class.java)
            val bundle = Bundle()
            bundle.putString(BUNDLE_KEY_URL, url)
            intent.putExtras(bundle)
            return intent
        }
    }
}

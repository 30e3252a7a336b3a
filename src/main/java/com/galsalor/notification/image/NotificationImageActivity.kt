/*
 * Shows a notification's picture by hosting NotificationImageFragment in R.id.container, passing
 * along the link and picture address the activity was started with. newIntent stores both strings
 * in the intent extras under the keys that onCreate reads back, so the activity must be started
 * with those extras present.
 */
package com.galsalor.notification.image

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.galsalor.R

class NotificationImageActivity: AppCompatActivity() {

    lateinit var url: String
    lateinit var pictureUrl: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        url = intent.extras!!.getString(BUNDLE_KEY_URL)
        pictureUrl = intent.extras!!.getString(BUNDLE_KEY_IMAGE)
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, NotificationImageFragment.newInstance(url, pictureUrl))
                .commit()
        }
    }

    companion object {
        const val BUNDLE_KEY_IMAGE = "noti:image"
        const val BUNDLE_KEY_URL = "noti:url"

        fun newIntent(context: Context?, url: String?, pictureUrl: String?): Intent {
            val intent = Intent(context, NotificationImageActivity::class.java)
            val bundle = Bundle()
            bundle.putString(BUNDLE_KEY_URL, url)
            bundle.putString(BUNDLE_KEY_IMAGE, pictureUrl)
            intent.putExtras(bundle)
            return intent
        }
    }
}

/*
 * Displays a notification picture under a toolbar with a close item, and swaps itself for a web
 * view of the linked page when the picture is tapped. newInstance stores both strings in the
 * fragment arguments, and onViewCreated reads them back once the layout from onCreateView exists.
 * The toolbar setup, title, image load and click handler all find their views through getView, so
 * they only work after inflation.
 */
package com.galsalor.notification.image

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.galsalor.ImageLoader
import com.galsalor.R
import com.galsalor.notification.webview.NotificationWebViewFragment

class NotificationImageFragment: Fragment() {

    lateinit var closeItem: MenuItem

    companion object {
        private const val BUNDLE_KEY_IMAGE = "noti:image"
        private const val BUNDLE_KEY_URL = "noti:url"

        fun newInstance(url: String?, pictureUrl: String?): NotificationImageFragment {
            val fragment = NotificationImageFragment()
            val bundle = Bundle()
            bundle.putString(BUNDLE_KEY_URL, url)
            bundle.putString(BUNDLE_KEY_IMAGE, pictureUrl)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notification_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setToolbar()
        getView()!!.findViewById<TextView>(R.id.textToolbar).text = getString(R.string.title_notification)
        val url = arguments!!.getString(BUNDLE_KEY_URL)
        val pictureUrl:String? = arguments!!.getString(BUNDLE_KEY_IMAGE)
        // The picture is requested only when an address was given; otherwise the image view keeps
        // whatever the layout gives it.
        if (pictureUrl != null) {
            ImageLoader.getInstance().loadImageNotification(pictureUrl, getView()!!.findViewById(R.id.imageNotification))
        }
        // The listener is attached even without a link, and a tap then does nothing. The replace
        // puts NotificationWebViewFragment into the same container in place of this fragment, and
        // no back stack entry is added, so Back does not return to the picture.
        getView()!!.findViewById<ImageView>(R.id.imageNotification).setOnClickListener {
            if(url != null) {
                fragmentManager!!.beginTransaction().replace(R.id.container, NotificationWebViewFragment.newInstance(url)).commit()
            }
        }
    }

    private fun setToolbar() {
        // Makes the layout's toolbar the activity's action bar and blanks the activity title, so
        // textToolbar carries the only visible title; the cast needs the host to be an
        // AppCompatActivity.
        val toolbar = getView()!!.findViewById<View>(R.id.toolbar) as Toolbar
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        activity?.title = ""
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_notification, menu)
        closeItem = menu!!.findItem(R.id.menu_close)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when(item?.itemId) {
            // Close goes through the activity's back handling, so it behaves the same as pressing
            // Back.
            R.id.menu_close -> {
                activity?.onBackPressed()
                true
            }
            else -> {
                false
            }
        }
    }
}

/*
 * Loads a notification link in an embedded WebView under a toolbar with a close item, and shows a
 * progress bar while the page loads. newInstance stores the link in the fragment arguments.
 * onViewCreated reads it once the layout exists, enables JavaScript, attaches a progress listener
 * and then starts loading. The close item goes through the activity's back handling.
 */
package com.galsalor.notification.webview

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
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import com.galsalor.R

class NotificationWebViewFragment: Fragment() {

    private lateinit var closeItem: MenuItem

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notification_web_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setToolbar()
        getView()!!.findViewById<TextView>(R.id.textToolbar).text = getString(R.string.title_notification)
        val url = arguments!!.getString(BUNDLE_KEY_URL)
        val webView = getView()!!.findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        // Progress reports can arrive after the fragment's view is destroyed, so the listener
        // returns early when getView is null instead of dereferencing it.
        getView()!!.findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(view: WebView?, progress: Int) {
                if (getView() == null) return
                // Every report shows the bar, and only a report of exactly 100 hides it. For
                // example, reports of 30 and 80 keep it visible and 100 hides it. A later report
                // below 100, such as from a new navigation, shows it again.
                getView()!!.findViewById<ProgressBar>(R.id.progressBarWeb).visibility = View.VISIBLE
                if (progress == 100) {
                    getView()!!.findViewById<ProgressBar>(R.id.progressBarWeb).visibility = View.GONE
                }
            }
        }
        // Loading starts only after the client is set, so even the first progress reports reach
        // the listener.
        getView()!!.findViewById<WebView>(R.id.webView).loadUrl(url)
    }

    private fun setToolbar() {
        // The cast needs an AppCompatActivity host, and blanking the activity title leaves
        // textToolbar as the only visible title.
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
            R.id.menu_close -> {
                // Close goes through the activity's back handling, so it behaves the same as
                // pressing Back.
                activity?.onBackPressed()
                true
            }
            else -> {
                false
            }
        }
    }

    companion object {
        private const val BUNDLE_KEY_URL = "noti:url"

        fun newInstance(url: String?): NotificationWebViewFragment {
            val fragment = NotificationWebViewFragment()
            val bundle = Bundle()
            bundle.putString(BUNDLE_KEY_URL, url)
            fragment.arguments = bundle
            return fragment
        }
    }
}

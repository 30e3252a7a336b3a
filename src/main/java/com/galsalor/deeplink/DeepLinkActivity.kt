/*
 * Routes an incoming link to the screen it names. It reads the URI from the extra set by newIntent
 * or from the launching intent's data, then picks a prefix. For a contest or video it asks
 * ContestPresenter or VideoPresenter to fetch the item, and for the terms path it loads a page in
 * the inherited WebView. The presenters answer through the ContestWithVideoListener and
 * VideoListener callbacks below. On success the matching screen starts with its deep-link flag
 * set; on failure a toast shows and MainActivity opens. Every branch except the web page finishes
 * this activity.
 */
package com.galsalor.deeplink

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.MainActivity
import com.galsalor.R
import com.galsalor.base.WebViewActivity
import com.galsalor.contest.ContestActivity
import com.galsalor.contest.interfaces.ContestWithVideoListener
import com.galsalor.contest.presenter.ContestPresenter
import com.galsalor.login.UserLoginManager
import com.galsalor.model.ContestWithVideo
import com.galsalor.model.Video
import com.galsalor.user.temp.TempUserManager
import com.galsalor.view.ViewVideoActivity

class DeepLinkActivity : WebViewActivity(), ContestWithVideoListener, VideoListener {

    companion object {
        private const val BUNDLE_URI = "noti:url"

        /**
         * Puts the URI in an extra rather than in the intent data, so onCreate reads it back under
         * BUNDLE_URI first.
         */
        fun newIntent(context: Context?, uri: Uri): Intent {
            val intent = Intent(context, DeepLinkActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelable(BUNDLE_URI, uri)
            intent.putExtras(bundle)
            return intent
        }
    }

    private var PATH_SEGMENT_FIRST = 0
    private val PATH_SEGMENT_SECOND = 1
    private val PATH_PREFIX_CONTEST = "contest"
    private val PATH_PREFIX_VIDEO = "video"
    private val PATH_PREFIX_PRIVACY = "terms-conditions"

    private var mPathPrefix = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An extra wins over the intent data, so a link passed through newIntent is used even if
        // the intent also carries data.
        val data = if (intent.extras?.getParcelable<Uri>(BUNDLE_URI) != null) {
            intent.extras!!.getParcelable(BUNDLE_URI)!!
        } else {
            intent.data!!
        }

        // With no path segments, mPathPrefix stays empty and the chain below ends in
        // launchMainActivity, except for the app-scheme terms link, whose host is all it needs.
        if (!data.pathSegments.isEmpty() || isFromSchemaUrl(data) && data.host == PATH_PREFIX_PRIVACY) {
            // Example: an app-scheme link with host contest and path /spring-cup gives the prefix
            // contest, and a web link with path /contest/spring-cup gives its first segment, also
            // contest.
            mPathPrefix = if (isFromSchemaUrl(data)) {
                data.host!!
            } else {
                data.pathSegments[PATH_SEGMENT_FIRST]
            }
        }

        if (PATH_PREFIX_CONTEST == mPathPrefix) {
            val userLoginManager = UserLoginManager(this)
            // Logged-in users fetch with their own token; otherwise the temporary user's token is
            // sent.
            val accessToken = if (userLoginManager.isLogin()) {
                userLoginManager.getAccessToken()
            } else {
                val tempUserManager = TempUserManager(this)
                tempUserManager.getAccessToken()
            }

            // The slug sits one segment earlier for app-scheme links because their prefix is the
            // host: app-scheme /spring-cup uses index 0, while web /contest/spring-cup uses index
            // 1.
            val path: String = if (isFromSchemaUrl(data)) {
                data.pathSegments[PATH_SEGMENT_FIRST]
            } else {
                data.pathSegments.getOrNull(PATH_SEGMENT_SECOND) ?: return launchMainActivity()
            }

            val contestPresenter = ContestPresenter(this)
            contestPresenter.getContest(path, accessToken)

        } else if (PATH_PREFIX_VIDEO == mPathPrefix) {
            val path: String = if (isFromSchemaUrl(data)) {
                data.pathSegments[PATH_SEGMENT_FIRST]
            } else {
                data.pathSegments.getOrNull(PATH_SEGMENT_SECOND) ?: return launchMainActivity()
            }

            val videoPresenter = VideoPresenter(this)
            videoPresenter.getVideoFromDeeplink(path)
        } else if (PATH_PREFIX_PRIVACY == mPathPrefix) {
            // Only this branch keeps the activity open, showing a fixed terms page in the
            // inherited WebView.
            setWebview("https://www.tunebox.example/$PATH_PREFIX_PRIVACY")

        } else {
            launchMainActivity()
        }
    }

    // App-scheme links carry the prefix as host, web links as the first path segment
    private fun isFromSchemaUrl(uri: Uri): Boolean {
        // Compares against the app scheme string resource, so any other scheme, such as https, is
        // treated as a web link.
        return uri.scheme == getString(R.string.app_schema)
    }

    /**
     * Handles unknown prefixes and both load failures; finishing keeps this routing screen out of
     * the back stack.
     */
    private fun launchMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    //    contest presenter
    override fun onContestLoadSuccess(contest: ContestWithVideo) {
        // The flag is set before the screen starts so ContestActivity can tell it was opened from
        // a link, whereas HeaderFragment.gotoContestDetail sets it false.
        ContestActivity.setFromDeeplink(true)
        startActivity(ContestActivity.newIntent(this, contest.contest))
        finish()
    }

    override fun onContestLoadFailure(error: FuelError) {
        Toast.makeText(this, "Not found this contest in TuneBox", Toast.LENGTH_SHORT).show()
        launchMainActivity()
    }

    //  video presenter
    override fun getVideoSuccess(video: Video) {
        // The single video is wrapped in a one-item list and opened at position 0.
        ViewVideoActivity.isFromDeeplink = true
        val videos = ArrayList<Video>()
        videos.add(video)
        startActivity(
                ViewVideoActivity.newIntent(
                        this,
                        videos,
                        0,
                        true
                )
        )
        finish()
    }

    override fun getVideoFailure(error: FuelError) {
        Toast.makeText(this, "Not found this video in TuneBox", Toast.LENGTH_SHORT).show()
        launchMainActivity()
    }

    private fun setWebview(url: String) {
        // JavaScript is enabled before loadUrl, so the page runs its scripts from the first load.
        mWebview.webChromeClient = DeepLinkClient()
        val webSettings = mWebview.settings
        webSettings.javaScriptEnabled = true
        mWebview.loadUrl(url)
    }

    private inner class DeepLinkClient : WebChromeClient() {
        /**
         * Shows the inherited progress dialog on each progress update and dismisses it once
         * progress reaches 100, so it stays visible only while the page loads.
         */
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            if (mProgressDialog != null) mProgressDialog!!.show()
            if (newProgress == 100 && mProgressDialog != null && mProgressDialog!!.isShowing) {
                mProgressDialog?.dismiss()
            }
        }
    }

}

/*
 * Base of the screens that show a web page (DeepLinkActivity): its onCreate sets a layout with a
 * WebView in mWebview, which keeps the pages it opens inside itself, and a progress dialog in
 * mProgressDialog for the subclass to show while a page loads.
 */
package com.galsalor.base

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galsalor.R

open class WebViewActivity : AppCompatActivity() {

    protected lateinit var mWebview: WebView
    protected var mProgressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        mWebview = findViewById(R.id.webView)
        mWebview.webViewClient = WebViewClient()

        mProgressDialog = ProgressDialog(this)
        mProgressDialog?.setMessage(getString(R.string.msg_loading_page))
    }
}

/*
 * Opens the given website string in a Custom Tab when clicked, using the context of the bound
 * TextView.
 */
package com.galsalor.user

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.TextView

import com.galsalor.CustomTabsService

class WebsiteClickListener(private val textView: TextView, private val website: String) : View.OnClickListener {

    override fun onClick(view: View?) {
        val context: Context = textView.context!!
        val uri: Uri = Uri.parse(website)
        val customTabs = CustomTabsService(context, uri)
        // The service is connected before the tab is requested.
        customTabs.connectCustomTabsService()
        customTabs.openCustomTabs()
    }

}

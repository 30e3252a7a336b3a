/*
 * Opens a given URI in a custom tab that uses a pre-warmed session, and falls back to a plain view
 * intent. connectCustomTabsService binds to the browser service. When it connects, the callback
 * warms up the client, creates the session and hints the URI for preloading. openCustomTabs must
 * run only after that session exists. Otherwise reading the lateinit session throws, and the catch
 * block opens the URI with ACTION_VIEW instead.
 */
package com.galsalor

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.support.customtabs.CustomTabsCallback
import android.support.customtabs.CustomTabsClient
import android.support.customtabs.CustomTabsIntent
import android.support.customtabs.CustomTabsServiceConnection
import android.support.customtabs.CustomTabsSession
import android.support.v4.content.ContextCompat

class CustomTabsService(val context: Context, val uri: Uri)
{
    private lateinit var customTabsConnection: CustomTabsServiceConnection
    /**
     * This is assigned only in createCustomTabsSession, so it stays uninitialized until the
     * connection callback has run.
     */
    private lateinit var customTabsSession: CustomTabsSession

    fun connectCustomTabsService() {
        customTabsConnection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(componentName: ComponentName, customTabsClient: CustomTabsClient) {
                createCustomTabsSession(customTabsClient)
            }

            override fun onServiceDisconnected(name: ComponentName) {

            }
        }
        // Binding is asynchronous. The session is created later, in onCustomTabsServiceConnected,
        // and does not exist when this call returns.
        CustomTabsClient.bindCustomTabsService(context, "com.android.chrome", customTabsConnection)
    }

    private fun createCustomTabsSession(customTabsClient: CustomTabsClient) {
        customTabsClient.warmup(0L)

        customTabsSession = customTabsClient.newSession(object : CustomTabsCallback() {
            override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {}
        })

        // This tells the browser that this URI is likely to be opened, so it can start loading
        // before launchUrl.
        customTabsSession.mayLaunchUrl(uri, null, null)
    }

    fun openCustomTabs() {
        try {
            CustomTabsIntent.Builder(customTabsSession)
                .setCloseButtonIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_back))
                .setShowTitle(true)
                .setToolbarColor(ContextCompat.getColor(context, R.color.ss_velvet))
                .enableUrlBarHiding()
                .build().launchUrl(context, uri)
        } catch (e: Exception) {
            // Any exception from building or launching the tab ends up here, including an unset
            // session. The URI then goes to whatever activity handles ACTION_VIEW.
            val intent = Intent(Intent.ACTION_VIEW, uri)
            context.startActivity(intent)
        }
    }
}

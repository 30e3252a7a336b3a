/*
 * Shows styled Snackbar messages over a given root view, each lasting Snackbar.LENGTH_LONG. Every
 * method follows the same sequence: create the snackbar, optionally adjust the layout params of
 * its view, set the Kanit light typeface on its message TextView, paint the background red or
 * black, then show it. The methods differ only in colour and placement: default position, a bottom
 * margin, or top gravity. The class holds no state, so calls are independent of each other.
 */
package com.galsalor.utils

import android.content.Context
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.galsalor.R

class SnackbarUtils {

    fun toastSnackbar(context: Context, rootview: View, text: String) {
        val snackbar = Snackbar.make(rootview, text, Snackbar.LENGTH_LONG)
        val sbView = snackbar.view
        val textView =
            sbView.findViewById<TextView>(R.id.snackbar_text)
        textView.typeface =
            ResourcesCompat.getFont(context, R.font.kanit_light)
        sbView.setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.ss_red
            )
        )
        snackbar.show()
    }

    fun toastRecommendReport(context: Context, rootview: View, text: String) {
        val snackbar = Snackbar.make(rootview, text, Snackbar.LENGTH_LONG)
        val sbView = snackbar.view
        val params = sbView.layoutParams as FrameLayout.LayoutParams
        // getDimension returns the size in pixels as a float, and toInt truncates it; only the
        // bottom margin is set, so the bar is lifted off the bottom edge by that distance.
        params.setMargins(0, 0, 0, context.resources.getDimension(R.dimen.grid_space_56).toInt())
        // Reassigning the params applies the edited margins to the view; changing the fields of
        // the object alone does not request a new layout.
        sbView.layoutParams = params
        val textView =
            sbView.findViewById<TextView>(R.id.snackbar_text)
        textView.typeface =
            ResourcesCompat.getFont(context, R.font.kanit_light)
        sbView.setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.ss_black
            )
        )
        snackbar.show()
    }

    fun toastHomeSnackbar(context: Context, rootview: View, text: String) {
        val snackbar = Snackbar.make(rootview, text, Snackbar.LENGTH_LONG)
        val sbView = snackbar.view
        val params = sbView.layoutParams as FrameLayout.LayoutParams
        params.setMargins(0, 0, 0, context.resources.getDimension(R.dimen.grid_space_56).toInt())
        sbView.layoutParams = params
        val textView =
            sbView.findViewById<TextView>(R.id.snackbar_text)
        textView.typeface =
            ResourcesCompat.getFont(context, R.font.kanit_light)
        sbView.setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.ss_red
            )
        )
        snackbar.show()
    }

    fun toastBeforeExitApp(context: Context, rootview: View, text: String) {
        val snackbar =
            Snackbar.make(rootview, text, Snackbar.LENGTH_LONG)
        val sbView = snackbar.view
        val params = sbView.layoutParams as FrameLayout.LayoutParams
        // Top gravity moves the bar from its default bottom placement to the top of the parent
        // frame, leaving the margins unchanged.
        params.gravity = Gravity.TOP
        sbView.layoutParams = params
        val textView =
            sbView.findViewById<View>(R.id.snackbar_text) as TextView
        textView.typeface =
            ResourcesCompat.getFont(context, R.font.kanit_light)
        sbView.setBackgroundColor(
            ContextCompat.getColor(context, R.color.ss_black)
        )
        snackbar.show()
    }
}

/*
 * Base fragment that inflates a recycler-view layout and offers two header styles. One is a plain
 * text header over a transparent background; the other is a toolbar with a back arrow, installed
 * as the activity's action bar. Subclasses call setHeader, setHeaderWithIcon or setToolbar after
 * the view exists, because each one touches synthetic view references that resolve only once
 * onCreateView has returned. gotoContestDetail opens a contest with the deep-link flag cleared.
 */
package com.galsalor.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.galsalor.R
import com.galsalor.contest.ContestActivity
import com.galsalor.model.Contest

import kotlinx.android.synthetic.main.fragment_recycler_view_with_header.*

open class HeaderFragment : Fragment() {


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_recycler_view_with_header, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Lets the list take part in nested scrolling with the surrounding layout.
        recyclerView.isNestedScrollingEnabled = true
    }

    fun setHeader(title: String) {
        textViewHeader.text = title
        textViewHeader.visibility = View.VISIBLE
        appBar.visibility = View.GONE
        // context!! means this must run while the fragment is attached.
        rootview.background = ContextCompat.getDrawable(context!!, R.drawable.background_transparent)
    }

    fun setHeaderWithIcon(title: String) {
        setHeader(title)
        // The icon is chosen by comparing the title with string resources, so any other title gets
        // the text header with no icon.
        if (title == getString(R.string.title_previous)) {
            textViewHeader.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_contest_section,
                    0, 0, 0
            )
        } else if (title == getString(R.string.title_header_hashtag)) {
            textViewHeader.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_tags_section,
                    0, 0, 0
            )
        }
    }

    fun setToolbar(title: String) {
        textViewHeader.visibility = View.GONE
        appBar.visibility = View.VISIBLE

        // The toolbar becomes the support action bar, which needs the host activity to be an
        // AppCompatActivity.
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        toolbar.navigationIcon = ContextCompat.getDrawable(toolbar.context!!, R.drawable.ic_back)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

        // The activity title is blanked so that only textToolbar shows the title.
        activity?.title = ""
        textToolbar.text = title
    }

    fun gotoContestDetail(contest: Contest) {
        // Clears a flag that a deep link may have set, so a contest opened from a list is not
        // treated as a link launch.
        ContestActivity.setFromDeeplink(false)
        startActivity(ContestActivity.newIntent(context, contest))
    }

}

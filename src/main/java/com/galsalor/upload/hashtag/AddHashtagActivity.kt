/*
 * Lets the user pick one hashtag for a single slot of the upload's hashtag list. The screen is
 * started through newIntent with the slot index, and onCreate reads that index, asks
 * HashtagPresenter for popular hashtags and attaches a text watcher. Each edit sends an
 * autocomplete search through AutoHashtagPresenter. Both presenters report success to
 * setHashtagsListAdapter, which rebuilds the list. Tapping a row, or the label showing the typed
 * hashtag, calls onSelectHashtag. That method writes into UploadFragment's shared hashtag and slug
 * lists at the slot index and closes the screen. Any load failure shows a toast and closes the
 * screen as well.
 */
package com.galsalor.upload.hashtag

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.R
import com.galsalor.analytics.BundleAnalytics
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.hashtag.HashtagPresenter
import com.galsalor.login.UserLoginManager
import com.galsalor.model.Hashtags
import com.galsalor.upload.UploadFragment
import kotlinx.android.synthetic.main.activity_upload_hashtag.*

class AddHashtagActivity : AppCompatActivity(),
        AddHashtagAdapter.AddHashtagListener,
        HashtagPresenter.HashtagListListener,
        AutoHashtagPresenter.AutoHashtagsListener {

    private val SCREEN_NAME = "add_hashtag"

    private val EVENT_SELECT = "add_hashtag_select"

    // Set in onCreate before any listener is attached, so the callbacks below can use it without a
    // check.
    private lateinit var mFirebaseAnalyticsManager : FirebaseAnalyticsManager

    // Index of the slot being filled, read from the launching intent. onSelectHashtag overwrites
    // both shared lists at this index, so it must be a valid index in them.
    private var mPosition              = 0

    // Last typed text without the leading '#'. setHashtagsListAdapter compares each result against
    // '#' plus this value.
    private var hashtagQuery: String   = ""

    companion object {
        private const val BUNDLE_POSITION = "hashtags:position"

        /**
         * The position extra is required, because onCreate reads the extras with a non-null
         * assertion.
         */
        fun newIntent(context: Context?, position : Int): Intent {
            return Intent(context, AddHashtagActivity::class.java)
                    .apply {
                        putExtras(Bundle().apply {
                            putInt(BUNDLE_POSITION, position)
                        })
                    }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_hashtag)

        setToolbar()

        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(this, this)
        mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_NAME)

        intent.apply {
            mPosition        = extras!!.getInt(BUNDLE_POSITION)
        }

        // The popular list appears first. Typing then replaces it with search results, and both
        // kinds of result pass through setHashtagsListAdapter.
        getPopularHashtag()
        suggestHashtags()
    }

    private fun getPopularHashtag() {
       HashtagPresenter().getHashtags(this)
    }

    private fun suggestHashtags() {
        // Captured by both listeners below. The watcher sets it to the typed text with '#' in
        // front, or empties it with the field, and the label's click listener selects it only when
        // it is non-empty.
        var hashtag = ""
        edittextAddNewHashtag.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // The clear button is visible only while the field has text.
                val visibility = if (s.toString().isNotEmpty()) View.VISIBLE else View.GONE
                removeHashtag.visibility = visibility

                // With text, the label offers the typed hashtag; for example, typing rock gives
                // #rock. With no text, the label goes back to the popular heading and popular
                // hashtags are requested again.
                if (s.toString().isNotEmpty()) {
                    hashtag = "#" + s
                    textShowHashtag.text = "เพิ่ม “" + hashtag + "”"
                } else {
                    hashtag = ""
                    textShowHashtag.setText(getString(R.string.msg_popular_hastag))
                    getPopularHashtag()
                }
                hashtagQuery = s.toString()
                // A search request goes out on every edit, including the edit that empties the
                // field.
                searchHashtag(hashtagQuery)
            }
        })
        removeHashtag.setOnClickListener{
            // Clearing the text also fires the watcher above, so popular hashtags are requested
            // both there and again a few lines below.
            edittextAddNewHashtag.text.clear()
            removeHashtag.visibility = View.GONE
            textShowHashtag.setText(getString(R.string.msg_popular_hastag))
            getPopularHashtag()
        }

        textShowHashtag.setOnClickListener {
            if (hashtag.isNotEmpty()) onSelectHashtag(hashtag, "")
        }
    }

    private fun searchHashtag(hashtagQuery: String) {
        // The access token is read again on every search and sent with the query.
        val loginManager = UserLoginManager(this)
        AutoHashtagPresenter(this).searchHashtags(loginManager.getAccessToken(), hashtagQuery)
    }

    override fun onSuccessGetHashtag(list: ArrayList<Hashtags>) {
        setHashtagsListAdapter(list)
    }

    // A failed autocomplete search shows a toast and leaves the screen, the same as a failed
    // popular-list load.
    override fun onFailureGetHashtag(error: FuelError) {
        Toast.makeText(this, R.string.msg_failure_loading, Toast.LENGTH_SHORT).show()
        onBackPressed()
    }

    private fun setToolbar() {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_back)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        // An empty title stops the action bar from showing the activity label next to the back
        // icon.
        title = ""
    }

    override fun onSuccessGetHashtagList(hashtags: ArrayList<Hashtags>) {
        setHashtagsListAdapter(hashtags)
    }

    private fun setHashtagsListAdapter(hashtags: ArrayList<Hashtags>) {
        // A new adapter is built for every result set instead of updating the old one. Rows report
        // taps back to this activity through onSelectHashtag.
        val adapter = AddHashtagAdapter(this, hashtags)
        recyclerViewHashtag?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerViewHashtag?.adapter = adapter
        adapter.notifyDataSetChanged()

        // Each pass overwrites the label's visibility, so the last item decides whether it is
        // hidden. An empty list leaves the label as it was.
        for (hashtag in hashtags) {
             if (hashtag.getHashtag() == "#" + hashtagQuery) {
                 textShowHashtag.visibility = View.GONE
             } else {
                 textShowHashtag.visibility = View.VISIBLE
             }
        }
    }

    override fun onFailureGetHashtagList(error: FuelError) {
        Toast.makeText(this, R.string.msg_failure_loading, Toast.LENGTH_SHORT).show()
        onBackPressed()
    }

    override fun onSelectHashtag(hashtag: String, slug : String) {
        // The choice is logged before any state changes. A typed hashtag arrives with an empty
        // slug.
        val bundle = BundleAnalytics(this).setBundleHashtagSelect(slug, hashtag)
        mFirebaseAnalyticsManager.sendLogEvent(EVENT_SELECT, bundle)

        // The two lists are kept index-aligned: slot i of the hashtag list pairs with slot i of
        // the slug list.
        val hashtags = UploadFragment.hashtagsList
        val slugs = UploadFragment.slugList
        // A hashtag already present in any slot is rejected with a toast, and neither list
        // changes.
        if (!hashtags.contains(hashtag)) {
            hashtags[mPosition] = hashtag
            slugs[mPosition] = slug
            // Add an empty slot for the next hashtag while under the limit; a leading contest hashtag allows one more
            if ((hashtags.size <= UploadFragment().maximumHashtags && hashtags[0] == getString(R.string.hastag_contest))
                || (hashtags.size <= UploadFragment().maximumHashtags - 1 && hashtags[0] != getString(R.string.hastag_contest))
            ) {
                // Example: the maximum is 5 and the first hashtag is not the contest one. Filling
                // a slot in a four-item list passes the size check (4 ≤ 4), so a blank slot is
                // appended to both lists, giving five. This check stops a second blank from being
                // added when the filled slot was not the trailing blank.
                if (!hashtags.contains("")) {
                    hashtags.add("")
                    slugs.add("")
                }
            }
            // The edited lists are written back through the setters so the upload screen sees the
            // change.
            UploadFragment.hashtagsList = hashtags
            UploadFragment.slugList = slugs
        } else {
            Toast.makeText(this, "คุณได้ใช้ hashtag “$hashtag” นี้ไปแล้ว", Toast.LENGTH_SHORT).show()
        }

        // The screen closes after every selection, whether it was accepted or rejected.
        onBackPressed()
    }

}

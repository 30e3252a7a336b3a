/*
 * Shows a fullscreen, untitled screen that plays a list of videos starting at a given index, using
 * data passed in intent extras written by newIntent. onCreate reads the list, the start position
 * and the contest flag, and builds a ViewVideoFragment from them. On first creation it places that
 * fragment in the videoContent container. Comment-close callbacks update the visible count in the
 * matching RecyclerView row. Back presses leave the screen and then log a video_back analytics
 * event. onResume refreshes the fragment's adapter.
 */
package com.galsalor.view

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.galsalor.MainActivity
import com.galsalor.R
import com.galsalor.analytics.BundleAnalytics
import com.galsalor.analytics.FirebaseAnalyticsManager
import com.galsalor.comment.listener.CloseCommentListener
import com.galsalor.model.Video
import com.galsalor.tutorial.TutorialFirstTimeManager
import android.content.Context

class ViewVideoActivity : AppCompatActivity(), CloseCommentListener {
    private lateinit var mFirebaseAnalyticsManager: FirebaseAnalyticsManager
    private val SCREEN_NAME = "video"
    private val EVENT_VIDEO_BACK = "video_back"

    private var mPosition: Int = 0
    private lateinit var mVideoList : ArrayList<Video>
    private var isContest = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_view)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)

        mFirebaseAnalyticsManager = FirebaseAnalyticsManager(this, this)
        mFirebaseAnalyticsManager.setAnalyticsFirebase(SCREEN_NAME)

        // These keys must match the ones newIntent writes; a missing position reads as 0 and a
        // missing contest flag reads as false.
        mVideoList = intent.extras.getParcelableArrayList<Video>(BUNDLE_VIDEO_LIST)
        mPosition = intent.extras.getInt(BUNDLE_VIDEO_POSITION)
        isContest = intent.extras.getBoolean(BUNDLE_IS_CONTEST)

        fragment = ViewVideoFragment.newInstance(mVideoList, mPosition, isContest)

        // After recreation the fragment manager restores the fragment it already holds, so replace
        // runs only when there is no saved state.
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction
                .replace(R.id.videoContent, fragment)
                .commit()
        }
    }

    /**
     * position is the adapter position of the row; the count is written as plain text, so 12 shows
     * as "12". A row that is not laid out is left alone; its count is fetched again when it is
     * bound.
     */
    override fun onCloseComment(numComment: Int, position: Int) {
        val rv  = findViewById<RecyclerView>(R.id.recyclerView)
        val holder: PlayerAdapter.ViewHolder = rv.findViewHolderForAdapterPosition(position) as PlayerAdapter.ViewHolder? ?: return
        val v = holder.itemView

        val tvComment = v.findViewById<TextView>(R.id.videoComment)
        tvComment.text = numComment.toString()
    }

    /**
     * The app goes to MainActivity only when the tutorial is still on first run and the screen
     * came from a deep link; every other case uses the default back behaviour.
     */
    override fun onBackPressed() {
        val tutorialFirstTimeManager = TutorialFirstTimeManager(this)
        if (!tutorialFirstTimeManager.isFirstTime()) {
            super.onBackPressed()
        } else {
            if (isFromDeeplink) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            } else {
                super.onBackPressed()
            }
        }
        val bundle: Bundle
        // The event is labelled with the contest when in contest mode and one is set; otherwise it
        // uses the video's first hashtag. Both cases pass the slug of the video at mPosition.
        if (isContest && mVideoList[mPosition].contest != null) {
            val bundleAnalytics = BundleAnalytics(this)
            bundle = bundleAnalytics.setBundleVideo(mVideoList[mPosition].contest!!, mVideoList[mPosition].slug)
        } else {
            val bundleAnalytics = BundleAnalytics(this)
            bundle = bundleAnalytics.setBundleVideo(mVideoList[mPosition].hashtags!![0], mVideoList[mPosition].slug)
        }
        mFirebaseAnalyticsManager.sendLogEvent(EVENT_VIDEO_BACK, bundle)
    }

    override fun onResume() {
        super.onResume()
        fragment.mAdapter?.notifyDataSetChanged()
    }

    /**
     * Set in onCreate, which always runs before onResume reads it.
     */
    lateinit var fragment: ViewVideoFragment

    companion object {
        const val BUNDLE_VIDEO_LIST = "full_video:list"
        const val BUNDLE_VIDEO_POSITION = "full_video:position"
        const val BUNDLE_IS_CONTEST = "full_video:isContest"
        /**
         * This sits in the companion object, so it is shared by all instances and keeps its value
         * across screens until it is set again.
         */
        var isFromDeeplink = false

        /**
         * Packs the list, the start index and the contest flag under the keys that onCreate reads
         * back.
         */
        fun newIntent(context: Context?, videoList: ArrayList<Video>, position: Int, isContest: Boolean): Intent {
            val intent = Intent(context, ViewVideoActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelableArrayList(BUNDLE_VIDEO_LIST, videoList)
            bundle.putInt(BUNDLE_VIDEO_POSITION, position)
            bundle.putBoolean(BUNDLE_IS_CONTEST, isContest)

            intent.putExtras(bundle)
            return intent
        }
    }
}

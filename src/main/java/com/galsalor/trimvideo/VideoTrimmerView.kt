/*
 * The highlight trimmer: plays the video above a strip of its frames. The RangeSeekBarView over
 * the strip marks a fixed window, as long as the maximum duration; the user scrolls the frames
 * under it to pick the span, which is kept in mStartPosition and mEndPosition (milliseconds).
 * While the span is chosen the player shows its start; once the strip stops, the player loops over
 * the span and the trim listener is told the span is chosen.
 */
package com.galsalor.trimvideo

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import com.galsalor.R
import com.galsalor.trimvideo.interfaces.ProgressVideoListener
import com.galsalor.trimvideo.interfaces.RangeSeekBarListener
import com.galsalor.trimvideo.interfaces.TrimVideoListener
import com.galsalor.trimvideo.view.RangeSeekBarView
import com.galsalor.trimvideo.view.Thumb

class VideoTrimmerView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs),
        RangeSeekBarListener, ProgressVideoListener {

    private val PROGRESS_INTERVAL = 100L
    // How long the strip must stay still before the span counts as chosen
    private val SETTLE_DELAY = 300L

    @JvmField var mStartPosition: Long = 0
    @JvmField var mEndPosition: Long = 0

    private var mMaxDuration: Long = 0
    private var mDuration: Long = 0
    private var mSrc: Uri? = null
    private var mOnTrimVideoListener: TrimVideoListener? = null
    private var mRestoreState = false
    private var mPausedPosition = 0
    private var mIsTrimming = false

    private val mVideoView: VideoView
    private val mScrollView: HorizontalScrollView
    private val mFramesLayout: LinearLayout
    private val mRangeSeekBarView: RangeSeekBarView
    private val mProgressView: View
    private val mTextTime: TextView
    private val mPaddingTimeLine = resources.getDimensionPixelOffset(R.dimen.grid_space_16)
    private val mFrameSize = resources.getDimensionPixelOffset(R.dimen.frames_video_height)
    private val mHandler = Handler()

    init {
        LayoutInflater.from(context).inflate(R.layout.video_trimmer_view, this, true)
        mVideoView = findViewById(R.id.videoTrimmer)
        mScrollView = findViewById(R.id.scrollTrimFrames)
        mFramesLayout = findViewById(R.id.layoutTrimFrames)
        mRangeSeekBarView = findViewById(R.id.rangeTrimSeekBar)
        mProgressView = findViewById(R.id.viewTrimProgress)
        mTextTime = findViewById(R.id.textTrimTime)

        mRangeSeekBarView.addOnRangeSeekBarListener(this)
        mScrollView.setOnScrollChangeListener { _, scrollX, _, _, _ -> onFramesScrolled(scrollX) }
        mVideoView.setOnPreparedListener { player ->
            if (mDuration == 0L) {
                mDuration = player.duration.toLong()
                initTimeline()
            }
            // Back from a pause: go on where the video stopped
            playSpan(if (mRestoreState) mPausedPosition else mStartPosition.toInt())
            mRestoreState = false
        }
    }

    private val mProgressRunnable = object : Runnable {
        override fun run() {
            val position = mVideoView.currentPosition
            if (position >= mEndPosition) {
                mVideoView.seekTo(mStartPosition.toInt())
            }
            val span = (mEndPosition - mStartPosition).coerceAtLeast(1)
            updateProgress(position, mEndPosition.toInt(), (position - mStartPosition).toFloat() / span)
            mHandler.postDelayed(this, PROGRESS_INTERVAL)
        }
    }

    private val mTrimSettled = Runnable {
        mIsTrimming = false
        playSpan(mStartPosition.toInt())
        mOnTrimVideoListener?.onFinishTrim(mSrc?.path ?: "")
    }

    /**
     * The length of the span, in seconds.
     */
    fun setMaxDuration(seconds: Int) {
        mMaxDuration = seconds * 1000L
    }

    fun setOnTrimVideoListener(listener: TrimVideoListener) {
        mOnTrimVideoListener = listener
    }

    fun setVideoURI(uri: Uri) {
        mSrc = uri
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(context, uri)
        mDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0
        retriever.release()
        mVideoView.setVideoURI(uri)
        initTimeline()
    }

    fun onPause() {
        mHandler.removeCallbacks(mProgressRunnable)
        mHandler.removeCallbacks(mTrimSettled)
        mPausedPosition = mVideoView.currentPosition
        mVideoView.pause()
    }

    /**
     * When true, the video goes on from where onPause stopped it once it is prepared again.
     */
    fun setRestoreState(restore: Boolean) {
        mRestoreState = restore
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mRangeSeekBarView.setThumbValue(Thumb.RIGHT, (w - mPaddingTimeLine).toFloat())
        // The strip's scale follows the width, so a new width needs new frames
        mFramesLayout.removeAllViews()
        post { initTimeline() }
    }

    /**
     * Told by the range bar where its thumb stands; the left one marks the start of the span.
     */
    override fun onCreate(rangeSeekBarView: RangeSeekBarView, index: Int, value: Float) {
        if (index == Thumb.LEFT) {
            setSpan(mScrollView.scrollX + value - mPaddingTimeLine)
        }
    }

    /**
     * Moves the progress line across the window and shows the time played within the span.
     */
    override fun updateProgress(time: Int, max: Int, scale: Float) {
        mProgressView.translationX = mPaddingTimeLine + scale.coerceIn(0f, 1f) * windowWidth()
        mTextTime.text = context.getString(R.string.msg_trim_range, formatTime(time.toLong()), formatTime(max.toLong()))
    }

    private fun windowWidth() = (width - 2 * mPaddingTimeLine).coerceAtLeast(1)

    private fun msPerPixel() = mMaxDuration.toFloat() / windowWidth()

    /**
     * Fills the strip with frames once both the duration and the width are known: the window
     * holds mMaxDuration, so the whole video is mDuration / mMaxDuration windows long.
     */
    private fun initTimeline() {
        if (mDuration == 0L || mMaxDuration == 0L || width == 0 || mFramesLayout.childCount > 0) return
        val stripWidth = (mDuration / msPerPixel()).toInt()
        val times = ArrayList<Long>()
        var x = 0
        while (x < stripWidth) {
            val frameWidth = minOf(mFrameSize, stripWidth - x)
            val frame = ImageView(context)
            frame.scaleType = ImageView.ScaleType.CENTER_CROP
            mFramesLayout.addView(frame, LinearLayout.LayoutParams(frameWidth, mFrameSize))
            times.add((x * msPerPixel()).toLong())
            x += frameWidth
        }
        loadFrames(times)
        mRangeSeekBarView.initThumbForRangeSeekBar()
    }

    /**
     * Reads the frames off the main thread and puts each into its place in the strip.
     */
    private fun loadFrames(times: List<Long>) {
        val src = mSrc ?: return
        Thread {
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(context, src)
            times.forEachIndexed { index, timeMs ->
                val frame: Bitmap? = retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                if (frame != null) {
                    val thumb = Bitmap.createScaledBitmap(frame, mFrameSize, mFrameSize, true)
                    mHandler.post { (mFramesLayout.getChildAt(index) as? ImageView)?.setImageBitmap(thumb) }
                }
            }
            retriever.release()
        }.start()
    }

    private fun onFramesScrolled(scrollX: Int) {
        if (!mIsTrimming) {
            mIsTrimming = true
            mHandler.removeCallbacks(mProgressRunnable)
            mVideoView.pause()
            mOnTrimVideoListener?.onStartTrim()
        }
        setSpan(scrollX.toFloat())
        mVideoView.seekTo(mStartPosition.toInt())
        mHandler.removeCallbacks(mTrimSettled)
        mHandler.postDelayed(mTrimSettled, SETTLE_DELAY)
    }

    /**
     * The span starts at the frame that is offset pixels into the strip.
     */
    private fun setSpan(offset: Float) {
        mStartPosition = (offset * msPerPixel()).toLong().coerceIn(0, (mDuration - mMaxDuration).coerceAtLeast(0))
        mEndPosition = minOf(mStartPosition + mMaxDuration, mDuration)
        updateProgress(mStartPosition.toInt(), mEndPosition.toInt(), 0f)
    }

    private fun playSpan(position: Int) {
        mVideoView.seekTo(position)
        mVideoView.start()
        mHandler.removeCallbacks(mProgressRunnable)
        mHandler.post(mProgressRunnable)
    }

    private fun formatTime(ms: Long): String {
        val seconds = ms / 1000
        return String.format("%d:%02d", seconds / 60, seconds % 60)
    }
}

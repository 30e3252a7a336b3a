/*
 * Plain stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), which the app uses to play
 * videos: the served releases are androidx-based and lack ExoPlayerFactory and
 * ExtractorMediaSource, and a media renderer is not rebuilt here.
 * The player keeps its state (playWhenReady, playback state) and tells its listeners of
 * each change on the main looper: after prepare it is buffering, then ready, and plays when
 * playWhenReady is set. Nothing is decoded, so the duration stays unknown and no video size or
 * frame is ever reported. release ends it: pending reports are dropped and listeners forgotten.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoListener;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements ExoPlayer, Player.VideoComponent {

    /** ExoPlayer's value for a time that is not known. */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<EventListener> mListeners = new ArrayList<>();
    private final List<VideoListener> mVideoListeners = new ArrayList<>();
    private boolean mPlayWhenReady;
    private int mPlaybackState = STATE_IDLE;

    SimpleExoPlayer() {
    }

    @Override
    public VideoComponent getVideoComponent() {
        return this;
    }

    @Override
    public void addVideoListener(VideoListener listener) {
        mVideoListeners.add(listener);
    }

    @Override
    public void addListener(EventListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    @Override
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        setState(mPlayWhenReady, STATE_BUFFERING);
        setState(mPlayWhenReady, STATE_READY);
    }

    @Override
    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        setState(playWhenReady, mPlaybackState);
    }

    @Override
    public void seekTo(long positionMs) {
        mHandler.post(() -> {
            for (EventListener listener : new ArrayList<>(mListeners)) {
                listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
                listener.onSeekProcessed();
            }
        });
    }

    @Override
    public void seekTo(int windowIndex, long positionMs) {
        // a media source here holds one window
        seekTo(positionMs);
    }

    @Override
    public long getDuration() {
        return TIME_UNSET;
    }

    @Override
    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        mListeners.clear();
        mVideoListeners.clear();
        mPlaybackState = STATE_IDLE;
    }

    private void setState(boolean playWhenReady, int playbackState) {
        if (playWhenReady == mPlayWhenReady && playbackState == mPlaybackState) {
            return;
        }
        mPlayWhenReady = playWhenReady;
        mPlaybackState = playbackState;
        mHandler.post(() -> {
            for (EventListener listener : new ArrayList<>(mListeners)) {
                listener.onPlayerStateChanged(playWhenReady, playbackState);
            }
        });
    }
}

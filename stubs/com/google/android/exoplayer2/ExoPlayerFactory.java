/*
 * Plain stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), which the app uses to play
 * videos: the served releases are androidx-based and lack ExoPlayerFactory and
 * ExtractorMediaSource, and a media renderer is not rebuilt here.
 * Makes the players.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultTrackSelector trackSelector) {
        return new SimpleExoPlayer();
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultRenderersFactory renderersFactory,
            DefaultTrackSelector trackSelector, DefaultLoadControl loadControl) {
        return new SimpleExoPlayer();
    }
}

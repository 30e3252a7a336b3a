/*
 * Plain stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), which the app uses to play
 * videos: the served releases are androidx-based and lack ExoPlayerFactory and
 * ExtractorMediaSource, and a media renderer is not rebuilt here.
 * A player that plays a MediaSource.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {

    void prepare(MediaSource mediaSource);

    void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState);
}

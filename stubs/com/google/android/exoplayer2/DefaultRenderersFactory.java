/*
 * Plain stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2), which the app uses to play
 * videos: the served releases are androidx-based and lack ExoPlayerFactory and
 * ExtractorMediaSource, and a media renderer is not rebuilt here.
 * Only the type is used: there are no renderers.
 */
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {

    public DefaultRenderersFactory(Context context) {
    }
}

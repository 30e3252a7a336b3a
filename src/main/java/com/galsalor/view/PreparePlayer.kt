/*
 * Builds ExoPlayer media sources for stored video paths and compresses recorded videos. A path
 * becomes an HLS playlist URL on the streaming server, with the smil: prefix when the path
 * contains ".smil" and mp4: otherwise. Compression runs through Mp4Composer and reports the result
 * to a CompressVideoListener.
 */
package com.galsalor.view

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import com.daasuu.mp4compose.composer.Mp4Composer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.galsalor.R

class PreparePlayer {

    private fun setStreamingUrl(filepath: String): String {
        return "https://stream.video-host.example/vod/_definst_/mp4:$filepath/playlist.m3u8"
    }

    private fun setStreamingUrlSmil(filepath: String): String {
        return "https://stream.video-host.example/vod/_definst_/smil:$filepath/playlist.m3u8"
    }

    fun buildMediaSource(context: Context, path: String): MediaSource {
        // The user agent sent with each request is built from the app name string resource.
        val dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getString(R.string.app_name)))
        // For example, "clip.smil" maps to the smil: form and "clip.mp4" to the mp4: form. The
        // path is inserted as it is, without escaping.
        val contentUri: Uri = if (path.contains(".smil")) {
            Uri.parse(setStreamingUrlSmil(path))
        } else {
            Uri.parse(setStreamingUrl(path))
        }

        // HLS playlists use the HLS source, anything else is played progressively
        // Only the final URL segment decides the source type, so a ".m3u8" earlier in the path
        // does not count.
        val lastPathSegment = contentUri.lastPathSegment
        return if (lastPathSegment.contains(".m3u8")) {
            HlsMediaSource.Factory(dataSourceFactory).createMediaSource(contentUri)
        } else {
            ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(contentUri)
        }
    }

    fun compressingVideo(activity: Activity, input: String, output: String, listener: CompressVideoListener) {
        // Output is 720 by 1280 pixels at 4,000,000 bits per second (4000 × 1000).
        Mp4Composer(input, output)
                .size(720, 1280)
                .videoBitrate(4000 * 1000)
                .listener(object : Mp4Composer.Listener {
                    override fun onFailed(exception: Exception?) {
                        // Mp4Composer calls this from its own thread, so like completion the
                        // failure is posted to the UI thread.
                        activity.runOnUiThread {
                            listener.onFailureProcessing(input)
                        }
                       Log.d("onFailed compress","$exception")
                    }

                    override fun onProgress(progress: Double) {
                        // Progress is logged as a percentage, so 0.42 becomes 42.0.
                        Log.d("onProgress compress","${progress*100}")
                    }

                    override fun onCanceled() {
                        // Cancellation only logs and calls neither listener method.
                        Log.d("onCanceled compress","onCanceled")
                    }

                    override fun onCompleted() {
                        Log.d("onCompleted compress","onCompleted()")
                        activity.runOnUiThread {
                            listener.onFinishProcessing(output)
                        }
                    }

                })
                .start()
    }

    interface CompressVideoListener {
        fun onFinishProcessing(outputFile: String)
        fun onFailureProcessing(inputFile: String)
    }
}

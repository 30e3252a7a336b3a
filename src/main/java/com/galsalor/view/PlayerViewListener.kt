/*
 * Callbacks from player rows to their host. Most pass the row position, onClickToShakes also
 * passes the Video, and onHashtagClick passes a prebuilt analytics Bundle.
 */
package com.galsalor.view

import android.os.Bundle
import com.galsalor.model.Hashtags
import com.galsalor.model.Video

interface PlayerViewListener {
    fun onClickContest(position: Int)
    fun onClickProfile(position: Int)
    fun onClickToShakes(video: Video, position: Int)
    fun onComment(position: Int)
    fun onSharing(position: Int)
    fun onHashtagClick(hashtags: Hashtags, position: Int, bundle: Bundle)
    fun onClickClose()
    fun onClickReport(position: Int)
}

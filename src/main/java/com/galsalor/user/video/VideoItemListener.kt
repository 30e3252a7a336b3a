package com.galsalor.user.video

/**
 * Callbacks from UserVideoAdapter rows, each given the row's adapter position.
 */
interface VideoItemListener {
    fun onClick(position: Int)
    fun onRemoveVideo(position: Int)
}

/*
 * Receives playback progress as a time, its maximum and a scale.
 */
package com.galsalor.trimvideo.interfaces

interface ProgressVideoListener {
    fun updateProgress(time: Int, max: Int, scale: Float)
}

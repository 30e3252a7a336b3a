/*
 * Signals when a trim begins and the resulting url once done.
 */
package com.galsalor.trimvideo.interfaces

interface TrimVideoListener {
    fun onStartTrim()
    fun onFinishTrim(url: String)
}

/*
 * Callback that reports the position of the banner the user tapped.
 */
package com.galsalor.contest.listerner

interface BannerListener{
    fun onBannerClick(position:Int)
}

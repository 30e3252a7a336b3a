/*
 * Callback for clip list items, reporting the tapped position or a profile tap.
 */
package com.galsalor.contest.interfaces

interface ClipItemListener{
    fun onClick(position:Int)
    fun onProfileClick(position:Int)
}

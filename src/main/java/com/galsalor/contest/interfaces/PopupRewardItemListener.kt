/*
 * Callback that reports the list position of a tapped reward item.
 */
package com.galsalor.contest.interfaces

interface PopupRewardItemListener {
    fun onItemClick(position:Int)
}

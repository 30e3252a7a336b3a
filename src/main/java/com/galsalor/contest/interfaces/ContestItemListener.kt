/*
 * Callback that reports the position of the contest item the user tapped.
 */
package com.galsalor.contest.interfaces

interface ContestItemListener {
    fun onClick(position :Int)
}

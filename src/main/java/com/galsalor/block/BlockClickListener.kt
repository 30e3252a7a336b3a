/*
 * Callback for blocking a user: the report menu calls it when "block" is tapped, and BlockDialog
 * calls it once the backend has blocked the user, so the screen can drop what it shows of them.
 */
package com.galsalor.block

interface BlockClickListener {
    fun onBlockClick()
}

/*
 * Once a temporary user token arrives, fetches the profile of the video's author with that token's
 * access value and hands the result to the given UserProfileListener. A token failure is ignored.
 */
package com.galsalor.view

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.Token
import com.galsalor.model.Video
import com.galsalor.user.UserProfileListener
import com.galsalor.user.UserProfilePresenter
import com.galsalor.user.temp.TempUserListener

class TempUserFollowerListener(
        private val listener :UserProfileListener,
        private val video: Video
) :TempUserListener {
    override fun onGetTempUserSuccess(token: Token) {
        UserProfilePresenter(listener).getOtherProfile(token.access, video.user.id)
    }

    override fun onGetTempUserFailure(error: FuelError) {

    }
}

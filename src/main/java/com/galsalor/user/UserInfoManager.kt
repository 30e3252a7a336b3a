/*
 * Copies a fetched UserProfile's name, picture URL, id and coin count into the fields stored by
 * UserLoginManager.
 */
package com.galsalor.user

import com.galsalor.login.UserLoginManager
import com.galsalor.model.UserProfile

class UserInfoManager {

    fun updateUserProfile(manager: UserLoginManager, profile: UserProfile) {
        manager.profileName = profile.name
        manager.avatarUrl = profile.pictureUrl
        manager.ownerUserId = profile.id
        manager.currentCoins = profile.coins
    }

}

/*
 * Plain stand-in for the Facebook SDK's CallbackManager (Facebook Login is a sign-in service; see
 * com.facebook.login.LoginManager). A screen creates one, registers its login callback on it through
 * LoginManager and forwards its onActivityResult to it, where the login result arrives.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    /** True when the result belonged to a callback registered here. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}

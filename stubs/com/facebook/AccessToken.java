/*
 * Plain stand-in for the Facebook SDK's access token (see com.facebook.login.LoginManager): the
 * token string of the local account a login signed in to.
 */
package com.facebook;

public final class AccessToken {

    private final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}

/*
 * Plain stand-in for the Facebook SDK's result callback (see com.facebook.login.LoginManager).
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

/*
 * Plain stand-in for Facebook Login (a sign-in service that needs Facebook's app and servers). A
 * login succeeds at once: posted on the main looper, the result comes back to the fragment that
 * asked, through its onActivityResult, which it forwards to the CallbackManager its callback is
 * registered on. The token names a local account: the backend replacement takes the token string
 * as the key of the account (first use creates the user). No cancelled or failed login is made up.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public final class LoginManager {

    private static final String TAG = "LoginManager";
    private static final int LOGIN_REQUEST_CODE = 0xFB01;
    private static final String EXTRA_TOKEN = "com.facebook.login.token";
    private static LoginManager sInstance;

    /** The local account the next login signs in to; a test may set another. */
    public static String localAccount = "local-account-1";

    /** The token of the signed-in account, null after logOut(). */
    public AccessToken currentAccessToken;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(EXTRA_TOKEN))));
            return true;
        });
    }

    public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
        final String token = localAccount;
        Log.d(TAG, "login of " + token + " with " + permissions);
        new Handler(Looper.getMainLooper()).post(() -> {
            currentAccessToken = new AccessToken(token);
            fragment.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_OK,
                    new Intent().putExtra(EXTRA_TOKEN, token));
        });
    }

    public void logOut() {
        Log.d(TAG, "logout");
        currentAccessToken = null;
    }
}

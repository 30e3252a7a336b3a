/*
 * Plain stand-in for the Facebook SDK's error type (see com.facebook.login.LoginManager).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}

/*
 * Plain stand-in for Firebase's instance id result (see FirebaseInstanceId): the device's token.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}

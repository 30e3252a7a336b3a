/*
 * Plain stand-in for CameraKit (com.wonderkiln.camerakit), the camera view the app records with:
 * it is a camera device, and the library is not served.
 * A failure, with its cause.
 */
package com.wonderkiln.camerakit;

public class CameraKitError extends CameraKitEvent {

    private final Exception mException;

    public CameraKitError(Exception exception) {
        mException = exception;
    }

    public Exception getException() {
        return mException;
    }
}

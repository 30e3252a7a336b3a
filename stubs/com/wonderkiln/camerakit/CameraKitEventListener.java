/*
 * Plain stand-in for CameraKit (com.wonderkiln.camerakit), the camera view the app records with:
 * it is a camera device, and the library is not served.
 * The listener of a CameraView.
 */
package com.wonderkiln.camerakit;

public interface CameraKitEventListener {

    void onEvent(CameraKitEvent event);

    void onError(CameraKitError error);

    void onImage(CameraKitImage image);

    void onVideo(CameraKitVideo video);
}

/*
 * Plain stand-in for CameraKit (com.wonderkiln.camerakit), the camera view the app records with:
 * it is a camera device, and the library is not served.
 * A finished recording and its file.
 */
package com.wonderkiln.camerakit;

import java.io.File;

public class CameraKitVideo extends CameraKitEvent {

    private final File mVideoFile;

    public CameraKitVideo(File videoFile) {
        mVideoFile = videoFile;
    }

    public File getVideoFile() {
        return mVideoFile;
    }
}

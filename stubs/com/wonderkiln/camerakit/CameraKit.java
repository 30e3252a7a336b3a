/*
 * Plain stand-in for CameraKit (com.wonderkiln.camerakit), the camera view the app records with:
 * it is a camera device, and the library is not served.
 * The facing constants.
 */
package com.wonderkiln.camerakit;

public final class CameraKit {

    private CameraKit() {
    }

    public static final class Constants {

        public static final int FACING_BACK = 0;
        public static final int FACING_FRONT = 1;

        private Constants() {
        }
    }
}

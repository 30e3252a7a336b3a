/*
 * Plain stand-in for CameraKit (com.wonderkiln.camerakit), the camera view the app records with:
 * it is a camera device, and the library is not served.
 * Only the type is used: the stand-in takes no pictures.
 */
package com.wonderkiln.camerakit;

public class CameraKitImage extends CameraKitEvent {
}

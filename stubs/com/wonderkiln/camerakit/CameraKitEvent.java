/*
 * Plain stand-in for CameraKit (com.wonderkiln.camerakit), the camera view the app records with:
 * it is a camera device, and the library is not served.
 * What the camera reports to its listeners.
 */
package com.wonderkiln.camerakit;

public class CameraKitEvent {
}

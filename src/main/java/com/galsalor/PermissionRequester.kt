/*
 * Asks at runtime, through Dexter, for camera, audio recording and external storage read and write
 * access on behalf of the given activity.
 */
package com.galsalor

import android.Manifest
import android.app.Activity

import com.karumi.dexter.Dexter
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

class PermissionRequester(private val mActivity: Activity, private val mMultipleListener: MultiplePermissionsListener) {

    fun requestRecordPermission() {
        // check() starts the request, and the result for all four permissions is reported to
        // mMultipleListener rather than returned here.
        Dexter.withActivity(mActivity)
                .withPermissions(Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .withListener(mMultipleListener)
                .check()


    }
}

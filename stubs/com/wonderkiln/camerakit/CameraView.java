/*
 * Plain stand-in for CameraKit (com.wonderkiln.camerakit), the camera view the app records with:
 * it is a camera device, and the library is not served.
 * A FrameLayout that shows no preview. Between start() and stop() it records: captureVideo(file)
 * begins a recording and stopVideo() ends it by writing a small placeholder MP4 (a file-type box
 * and an empty media box, no frames) at that file's path, then reports it as a CameraKitVideo to
 * the listeners on the main looper (a file that can't be written is reported as a CameraKitError).
 * stop() closes the camera and drops a recording in progress.
 */
package com.wonderkiln.camerakit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {

    /** ftyp box (isom, compatible with isom and mp42), then an empty mdat box. */
    private static final byte[] PLACEHOLDER_MP4 = {
            0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '2',
            0, 0, 0, 0x08, 'm', 'd', 'a', 't'};

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<CameraKitEventListener> mListeners = new ArrayList<>();
    private int mFacing = CameraKit.Constants.FACING_BACK;
    private boolean mStarted;
    private File mVideoFile;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCameraKitListener(CameraKitEventListener listener) {
        mListeners.add(listener);
    }

    public void start() {
        mStarted = true;
    }

    public void stop() {
        mStarted = false;
        mVideoFile = null;
    }

    public void setFacing(int facing) {
        mFacing = facing;
    }

    public boolean isFacingFront() {
        return mFacing == CameraKit.Constants.FACING_FRONT;
    }

    public boolean isFacingBack() {
        return mFacing == CameraKit.Constants.FACING_BACK;
    }

    public void captureVideo(File videoFile) {
        if (mStarted) {
            mVideoFile = videoFile;
        }
    }

    public void stopVideo() {
        File videoFile = mVideoFile;
        if (videoFile == null) {
            return;
        }
        mVideoFile = null;
        try (FileOutputStream out = new FileOutputStream(videoFile)) {
            out.write(PLACEHOLDER_MP4);
        } catch (IOException e) {
            CameraKitError error = new CameraKitError(e);
            mHandler.post(() -> {
                for (CameraKitEventListener listener : new ArrayList<>(mListeners)) {
                    listener.onError(error);
                }
            });
            return;
        }
        CameraKitVideo video = new CameraKitVideo(videoFile);
        mHandler.post(() -> {
            for (CameraKitEventListener listener : new ArrayList<>(mListeners)) {
                listener.onVideo(video);
            }
        });
    }
}

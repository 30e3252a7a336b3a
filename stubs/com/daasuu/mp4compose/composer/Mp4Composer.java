/*
 * Plain stand-in for Mp4Composer (com.daasuu.mp4compose), the video transcoder the app compresses
 * recordings with: it is not served, and a transcoder is not rebuilt here. start() copies the
 * source file to the destination on a thread of its own, unchanged (the size and bit rate are not
 * applied), and reports progress, then completion, to the listener on the main looper; a source
 * that can't be read or a destination that can't be written is reported by onFailed.
 */
package com.daasuu.mp4compose.composer;

import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Mp4Composer {

    private final String mSrcPath;
    private final String mDestPath;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Listener mListener;

    public Mp4Composer(String srcPath, String destPath) {
        mSrcPath = srcPath;
        mDestPath = destPath;
    }

    public Mp4Composer size(int width, int height) {
        return this;
    }

    public Mp4Composer videoBitrate(int bitrate) {
        return this;
    }

    public Mp4Composer listener(Listener listener) {
        mListener = listener;
        return this;
    }

    public Mp4Composer start() {
        new Thread(this::copy, "Mp4Composer").start();
        return this;
    }

    private void copy() {
        try (FileInputStream in = new FileInputStream(mSrcPath);
             OutputStream out = new FileOutputStream(mDestPath)) {
            long size = in.getChannel().size();
            long copied = 0;
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                copied += read;
                double progress = (double) copied / size;
                mHandler.post(() -> mListener.onProgress(progress));
            }
        } catch (IOException e) {
            mHandler.post(() -> mListener.onFailed(e));
            return;
        }
        mHandler.post(() -> mListener.onCompleted());
    }

    public interface Listener {

        void onProgress(double progress);

        void onCompleted();

        void onCanceled();

        void onFailed(Exception exception);
    }
}

/*
 * Records a session as a sequence of JPEG frames. startNewRecording opens a batch and schedules a
 * worker that, every 500 ms, captures the current activity, blacks out sensitive regions, scales
 * the image, saves it under the session's video_images folder and logs the frame's duration. When
 * a batch outlives its length, or the screen changes once the batch is at least 5 seconds old,
 * stopRecordingForSession stops the worker, writes the batch's frame list to config files and
 * queues the batch on an EncodeQueue. handleRecordingFinished later uploads or deletes the batch.
 * All state is static and shared between the calling thread and the executor threads.
 */
package com.cyvazo.sdk.smartlook.analytics.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.video.EncodeQueue;
import com.cyvazo.sdk.smartlook.analytics.events.ScreenRect;
import com.cyvazo.sdk.smartlook.analytics.tracking.Tracker;
import com.cyvazo.sdk.smartlook.core.Identity;
import com.cyvazo.sdk.smartlook.recording.DataUploader;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ActivityTracker {

    /**
     * Runs the periodic frame worker. stopRecording shuts it down, and startFrameCapture replaces
     * it with a new pool once it is shut down, because a shut-down executor rejects new tasks.
     */
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);
    private static String currentScreenName = null;
    /**
     * Start of the current batch in milliseconds, where 0 means no batch has started. It drives
     * the 5-second debounce, the batch-length check and the first frame's duration.
     */
    private static long batchStartTime = 0;
    /**
     * Number of the next JPEG inside the current batch folder; it is reset to 0 whenever recording
     * stops.
     */
    private static int frameIndex = 0;
    /**
     * Lets startFrameCapture schedule only one periodic worker at a time.
     */
    private static boolean recording = false;
    private static EncodeQueue encodeQueue = new EncodeQueue();
    /**
     * Frames captured since the last writeVideoConfig; the worker appends to it, and
     * writeVideoConfig serializes it and then replaces it.
     */
    public static ArrayList<Frame> frames = new ArrayList<>();

    /**
     * Saves one still of the view as static_screen/<screenName>.jpg after 700 ms. It runs on a
     * newly created executor held in a local variable, so stopRecording does not cancel it; the
     * executor is shut down at once, which still runs the delayed task and then ends its threads. It
     * does nothing unless the session manager reports recording, and failures are caught inside
     * the task.
     */
    public static void captureScreenshot(final View view, final String screenName) {
        if(!SessionManager.isRecordingAllowed()) return;

        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    String currentScreenshot = FileStorage.getSessionPath("/static_screen/", SessionManager.getSessionName()) + screenName + ".jpg";

                    view.setDrawingCacheEnabled(true);

                    Bitmap image = Bitmap.createBitmap(view.getDrawingCache());
                    // Fits the still into a 320 x 640 box with the same rounding as video frames.
                    Bitmap bitmap = scaleBitmap(image, 320, 640);

                    view.setDrawingCacheEnabled(false);

                    File imageFile = new File(currentScreenshot);

                    FileOutputStream fout = new FileOutputStream(imageFile);
                    // JPEG quality 30, the same setting used for video frames.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 30, fout);
                    fout.flush();
                    fout.close();
                } catch (Exception e) {
                    new StringBuilder(" : error is ; ").append(e.getMessage());
                    new StringBuilder(" : error is ; ").append(e.toString());
                    new StringBuilder(" : error is ; ").append(e.getLocalizedMessage());
                }
            }
        }, 700, TimeUnit.MILLISECONDS);
        executor.shutdown();
    }

    /**
     * Debounces screen changes. If the current batch started less than 5 seconds ago, it only
     * records the new screen name and keeps the batch running. Otherwise it restarts the batch
     * clock, stops and flushes the current batch when the screen differs or recreated is set, and
     * starts capture. Example: with a batch started at t=0, a new screen at t=3 s only renames it,
     * and one at t=7 s ends the batch and starts another.
     */
    public static void startNewRecording(final String screenName, boolean recreated) {
        new StringBuilder(" : startNewRecording : currentRecordedScreen : ").append(currentScreenName);
        // Evaluated before batchStartTime is set, so the very first call, with batchStartTime
        // still 0, is never debounced.
        Boolean batchStartSinceLastChange = batchStartTime != 0 && (System.currentTimeMillis() - batchStartTime < 5 * 1000);
        if (batchStartTime == 0) {
            batchStartTime = System.currentTimeMillis();
        }

        new StringBuilder(" : startNewRecording : batchStartSinceLastChange : ").append(batchStartTime);

        if (batchStartSinceLastChange) {
            currentScreenName = screenName;
            return;
        }
        batchStartTime = System.currentTimeMillis();

        // && binds tighter than ||, so recreated alone triggers a stop even with no previous
        // screen, while the frameIndex reset below also needs a previous screen.
        if (currentScreenName != null && !currentScreenName.equals(screenName) || recreated) {
            stopRecordingForSession(false, SessionManager.getSessionName(), false);
        }

        if (currentScreenName != null && (!currentScreenName.equals(screenName) || recreated)) {
            frameIndex = 0;
        }

        currentScreenName = screenName;
        // This runs after the stop, so startFrameCapture sees recording as false and creates a
        // fresh executor.
        startFrameCapture();
    }

    private static void startFrameCapture() {
        // Returns at once when a worker is already scheduled or the session manager is not
        // recording; otherwise the worker below runs immediately and then every 500 ms.
        if(recording || !SessionManager.isRecordingAllowed()) return;

        recording = true;

        if(executor.isShutdown()) executor = new ScheduledThreadPoolExecutor(2);

        Runnable frameWorker = new Runnable() {
            @Override
            public void run() {
                // A stop waits for a run in progress; a run that gets the lock after a stop,
                // before the next batch starts capturing, saves nothing.
                synchronized (ActivityTracker.class) {
                if (!recording) return;
                try {
                    // The folder number comes from SessionManager.getRecordCounter() and the file
                    // number from this class's frameIndex, giving video_images/<batch>/<n>.jpg;
                    // getSessionPath creates the folder.
                    String currentFrame = FileStorage.getSessionPath(
                        "/video_images/" + SessionManager.getRecordCounter() + "/", SessionManager.getSessionName()) + frameIndex + ".jpg";

                    final View view = SessionManager.getRootView();
                    view.setDrawingCacheEnabled(true);

                    ArrayList<ScreenRect> views = collectSensitiveViews(view);

                    // Masks are painted onto the full activity capture before scaling, so they
                    // scale with the image and no unmasked pixels are written to disk.
                    Bitmap maskedScreen = maskViews(WindowCapture.captureActivity(SessionManager.getActivity()), views);

                    Bitmap bitmap = scaleBitmap(maskedScreen, 320, 640);

                    view.setDrawingCacheEnabled(false);

                    File imageFile = new File(currentFrame);

                    FileOutputStream fout = new FileOutputStream(imageFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 30, fout);
                    fout.flush();
                    fout.close();

                    // SessionManager.markVideoStart() runs once per batch, right after the batch's
                    // first frame is on disk.
                    if (frameIndex == 0) {
                        SessionManager.markVideoStart();
                    }

                    long timestamp = System.currentTimeMillis();

                    // The first frame's duration is measured from the batch start, and each later
                    // one from the previous frame. Example: a batch starting at 1000 ms with
                    // frames at 1020, 1520 and 2021 ms gives durations of 20, 500 and 501 ms.
                    if(frames.size() == 0) {
                        frames.add(new Frame(frameIndex + ".jpg", timestamp - batchStartTime, timestamp));
                    }
                    else {
                        long last = frames.get(frames.size() - 1).timestamp;
                        frames.add(new Frame(frameIndex + ".jpg",  timestamp - last, timestamp));
                    }

                    // Runs for every frame, so while injection is enabled the session URL is set
                    // again every 500 ms.
                    injectSessionUrl();

                    frameIndex++;
                    // The duration is compared with a millisecond difference, so it is read as
                    // milliseconds; any value below 5 becomes 15,000 ms.
                    long needed = Identity.getBatchDuration();
                    if(needed < 5){
                        needed = 15 * 1000;
                    }

                    // A batch past its length restarts through startNewRecording with recreated
                    // set. Because that call ignores batches younger than 5 s, a duration of 2,000
                    // ms still gives batches of about 5 s: calls at 2.5 s and later only rename
                    // the screen until 5 s has passed. The stop that follows shuts down the
                    // executor running this task; the current run finishes, and the new batch gets
                    // a new executor.
                    if ((System.currentTimeMillis() - batchStartTime) > needed) {
                        startNewRecording(currentScreenName, true);
                    }
                } catch (Exception e) {
                    new StringBuilder(" : error is ; ").append(e.getMessage());
                    new StringBuilder(" : error is ; ").append(e.toString());
                    new StringBuilder(" : error is ; ").append(e.getLocalizedMessage());
                }
                }
            }
        };

        executor.scheduleAtFixedRate(frameWorker, 0, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * Looks up Crashlytics.setString(String, String) by reflection, so this code compiles and runs
     * without that library present, and invokes it statically with a null receiver to store the
     * session URL under a fixed key. If the class or method is absent, the exception is caught and
     * nothing happens.
     */
    private static void injectSessionUrl() {
        String message;

        if(Identity.isSessionUrlInjectionEnabled() && Identity.getSessionUrl() != null) {
            try {
                Class<?> injection = Class.forName("com.crashlytics.android.Crashlytics");
                Method method = injection.getMethod("setString",
                    new Class[] { String.class, String.class });

                message = "Smartlook session URL: ";
                method.invoke(null, new Object[] { message , Identity.getSessionUrl() });
            } catch (Exception e) {
                new StringBuilder(" : injectionSL is ; ").append(e.getMessage());
            }
        }
    }

    /**
     * Gathers the rectangles to black out from three sources. Views registered with SessionManager
     * are skipped once their weak reference is cleared or ViewHitTester finds no bounds. Every
     * EditText is masked whatever the masking flag says, and web view bounds are added unless
     * masking is disabled. The root is cast to ViewGroup, so a root that is not a group throws,
     * and the worker skips that frame.
     */
    private static ArrayList<ScreenRect> collectSensitiveViews(View currentScreen) {
        ArrayList<ScreenRect> views = new ArrayList<>();
        ArrayList<WeakReference<View>> lockedViews = SessionManager.getSensitiveViews();

        for (WeakReference<View> k : lockedViews) {
            View v = k.get();
            if (v != null) {
                ScreenRect r = ViewHitTester.findBoundsOf((ViewGroup) currentScreen, v);
                if (r != null) {
                    views.add(r);
                }
            }
        }

        ArrayList<EditText> textViews = new ArrayList<>();
        ArrayList<EditText> texts = findEditTexts((ViewGroup) currentScreen, textViews);

        for (EditText text : texts) {
            Rect r = new Rect();

            text.getGlobalVisibleRect(r);
            // ScreenRect receives left, top, right and bottom here, which matches how maskViews
            // passes its values to drawRect.
            views.add(new ScreenRect(r.left, r.top, r.right, r.bottom));
        }

        if(!Identity.isMaskingDisabled()) {
            ViewHitTester.collectWebViewBounds((ViewGroup) currentScreen, views);
        }

        return views;
    }

    /**
     * Depth-first search that adds each EditText without descending into it, then fills and
     * returns the same list that was passed in.
     */
    private static ArrayList<EditText> findEditTexts(ViewGroup root, ArrayList<EditText> editTexts) {

        for (int index = 0; index < root.getChildCount(); index++) {
            View child = root.getChildAt(index);

            if(child instanceof EditText) {
                EditText e = (EditText) child;
                editTexts.add(e);
                continue;
            }

            if (child instanceof ViewGroup) {
                findEditTexts((ViewGroup) child, editTexts);
            }
        }

        return editTexts;
    }

    private static Bitmap maskViews(Bitmap bitmap, ArrayList<ScreenRect> blackRects) {
        // Draws in place on the given bitmap, which must be mutable for Canvas; drawRect takes
        // getW and getH as the right and bottom edges.
        Canvas canvas = new Canvas(bitmap);
        Paint blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);

        for (ScreenRect rect : blackRects) {
            canvas.drawRect(rect.getX(), rect.getY(), rect.getW(), rect.getH(), blackPaint);
        }

        return bitmap;
    }

    /**
     * Rotates by the value from SessionManager.getOrientation() when it is 90 or 270, then fits the
     * image inside maxWidth x maxHeight at its own ratio. Each side is rounded up to even and then
     * down to a multiple of 16. Example: 1080 x 1920 has ratio 0.5625, above 0.5, so the width
     * stays 320 and the height becomes 568, trimmed to 560; 1920 x 1080 gives 320 x 180, trimmed
     * to 320 x 176.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight){
        int rotateAngle = SessionManager.getOrientation();

        if (rotateAngle == 90 || rotateAngle == 270) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotateAngle);
            bitmap = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        float bitmapRatio = (float) bitmap.getWidth() / bitmap.getHeight();
        int width = maxWidth;
        int height = maxHeight;
        float maxRatio = ((float) maxWidth / maxHeight);

        if (maxRatio > bitmapRatio) {
            width = (int) (height * bitmapRatio);
        } else {
            height = (int) (width / bitmapRatio);
        }

        // The round-up to even comes first and changes results: 319 becomes 320 and stays 320,
        // whereas trimming 319 straight to a multiple of 16 would give 304.
        if((width % 2) == 1){
            width += 1;
        }

        if((height % 2) == 1){
            height += 1;
        }

        width = width - (width % 16);
        height = height - (height % 16);

        // The size is recorded here and in Identity only while frameHeight is still 0, so the
        // first scaled size is kept; static screenshots pass through here too.
        if(frameHeight == 0){
            frameHeight = height;
            frameWidth = width;
            Identity.setVideoHeight(height);
            Identity.setVideoWidth(width);
        }

        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Height and width of the first scaled frame, set in scaleBitmap.
     */
    public static int frameHeight = 0;
    public static int frameWidth = 0;

    public static void stopRecording() {
        // Under the executor's default policy, shutting down cancels the periodic worker, though a
        // run already in progress finishes. Clearing recording lets the next startFrameCapture
        // schedule again.
        if (!executor.isShutdown()) {
            executor.shutdown();
        }

        recording = false;
        frameIndex = 0;
    }

    public static void deleteVideoImages(String sessionId) {
        // Removes the whole video_images tree for the session, every batch folder included;
        // getSessionPath creates it first if it is missing.
        FileStorage.deleteFolder(FileStorage.getSessionPath("/video_images/", sessionId));
    }

    public static void deleteVideoImagesForIndex(String sessionId, int index) {
        FileStorage.deleteFolder(FileStorage.getSessionPath("/video_images/" + index + "/", sessionId));
    }

    public static void notifyRecordingState(@NonNull String sessionId, boolean completed, int index) {
        // Queues the session, the completion flag and the batch number on the EncodeQueue.
        encodeQueue.enqueue(sessionId, completed, index);
    }

    public static synchronized void stopRecordingForSession(boolean completed, String sessionId, boolean resumesLater) {
        // Capture always stops first. If the session no longer records, its frames are discarded.
        // Otherwise events are flushed unless resumesLater is set, saveSession(resumesLater) saves
        // and counts the batch (and, when set, marks the session as closing, whose caller flushes
        // the events itself), the frame list is written, and an incomplete batch is queued. The
        // queued index, getRecordCounter() - 1, names the same folder writeVideoConfig
        // writes to, and the config files are written before the queue entry is added.
        stopRecording();
        if (resumesLater) {
            // the session closes: the next session's first screen starts its own batch at once
            currentScreenName = null;
            batchStartTime = 0;
        }

        if (!SessionManager.getSession(sessionId).isRecordingAllowed()) {
            deleteVideoImages(sessionId);
        }
        else {
            if(!resumesLater) {
                // resumesLater is always false inside this branch.
                Tracker.flushAndSend(resumesLater, completed, sessionId);
            }

            SessionManager.getSession(sessionId).saveSession(resumesLater);

            writeVideoConfig(sessionId);

            if(!completed) {
                notifyRecordingState(sessionId, false, SessionManager.getSession(sessionId).getRecordCounter() - 1);
            }
        }
    }

    /**
     * Writes two files into the batch folder numbered getRecordCounter() - 1. config.txt holds a file
     * line and a duration line in seconds for each frame, so 0.jpg lasting 500 ms adds file
     * '0.jpg' and duration 0.5. config_raw.txt holds the frames as JSON. The list is then
     * replaced, so the next batch starts empty and its first duration counts from batchStartTime.
     * With no frames, config.txt is empty and config_raw.txt holds [].
     */
    private static void writeVideoConfig(@NonNull String sessionId) {
        String text = "";

        for (Frame f : frames) {
            float seconds = f.duration / 1000f;
            text += "\n" + "file '" + f.fileName + "'" + "\n" + "duration " + String.valueOf(seconds) + " \n";
        }

        FileStorage.writeFile(text, FileStorage.getSessionPath("/video_images/" + (SessionManager.getSession(sessionId).getRecordCounter() - 1) + "/", sessionId) + "config.txt");
        FileStorage.writeFile(new Gson().toJson(frames), FileStorage.getSessionPath("/video_images/" + (SessionManager.getSession(sessionId).getRecordCounter() - 1) + "/", sessionId) + "config_raw.txt");
        frames = new ArrayList<>();
    }

    /**
     * A batch not flagged as finished loses only its own images, and DataUploader cleans up the
     * session's files. Otherwise isRecordingReady uploads the batch, or failing that
     * isAnalyticsOnlyRecording deletes all of the session's video images; if neither holds, the
     * files stay on disk.
     */
    public static void handleRecordingFinished(@NonNull String sessionId, boolean flaggedAsFinished, int index) {
        if (!flaggedAsFinished) {
            deleteVideoImagesForIndex(sessionId, index);
            DataUploader.cleanUpFiles(sessionId);
            return;
        }

        if(SessionManager.getSession(sessionId).isRecordingReady(index)) {
            uploadVideo(sessionId, index);
        }
        else if(SessionManager.getSession(sessionId).isAnalyticsOnlyRecording(index)) {
            deleteVideoImages(sessionId);
            DataUploader.cleanUpFiles(sessionId);
        }
    }

    private static void uploadVideo(@NonNull String sessionId, int index) {
        DataUploader.uploadRecording(sessionId, false, String.valueOf(index));
    }

    /**
     * One saved frame: its file name, how long it shows in milliseconds, and its capture time,
     * which is used only to measure the next frame's duration.
     */
    public final static class Frame {
        // JSON keys of config_raw.txt
        @SerializedName("a")
        public String fileName;
        @SerializedName("b")
        public long duration;
        /**
         * transient keeps the capture time out of config_raw.txt.
         */
        public transient long timestamp;

        public Frame(String fileName, long duration, long timestamp) {
            this.fileName = fileName;
            this.duration = duration;
            this.timestamp = timestamp;
        }
    }
}

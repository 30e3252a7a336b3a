/*
 * Hooks into the application's activity lifecycle to record touches and screen views. Each started
 * activity gets a repeating task that wraps its window callback in a TouchWindowCallback. Clicks
 * and moves from that wrapper go through handleTouch into the session, and clicks also become
 * selector events sent to Tracker. A start/stop counter tells when no activity is visible, and the
 * last stop arms a short delayed task that ends the polling and flushes unless paused. All state
 * is static and shared: the counter, both executors, the paused flag, the screen size and a weak
 * reference to the latest activity.
 */
package com.cyvazo.sdk.smartlook.analytics.monitor;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.google.gson.Gson;
import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.tracking.Tracker;
import com.cyvazo.sdk.smartlook.analytics.events.GestureEvent;
import com.cyvazo.sdk.smartlook.analytics.events.TouchPoint;
import com.cyvazo.sdk.smartlook.analytics.capture.ActivityTracker;
import com.cyvazo.sdk.smartlook.analytics.capture.SelectorResolver;
import com.cyvazo.sdk.smartlook.core.AppContext;
import com.cyvazo.sdk.smartlook.util.Flusher;
import com.cyvazo.sdk.smartlook.util.Logger;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Main controller for tracking user actions: touches and screen views.
 */
public final class ActivityMonitor {

    /**
     * Raised in cancelScheduledStop on each start and lowered in scheduleStop on each stop.
     * Reaching zero arms the delayed stop.
     */
    private static int refCount = 0; // Number of started activities

    /**
     * Runs the 200 ms task that installs the touch callback. It is replaced on every activity
     * start.
     */
    private static ScheduledThreadPoolExecutor sCallbackExecutor = new ScheduledThreadPoolExecutor(2);
    /**
     * Non-null only while a delayed stop is pending. Shutting it down cancels that stop.
     */
    private static ScheduledThreadPoolExecutor idleExecutor;

    //////////////
    //// DATA ////
    //////////////

    public static int screenWidth = -1;
    /**
     * Both stay -1 until the first resumed activity fills them from its display metrics.
     */
    public static int screenHeight = -1;

    /**
     * While true, activity starts open neither sessions nor recordings, and the delayed stop skips
     * the flush. resume clears it.
     */
    public static boolean isPaused = false;
    /**
     * Weak, so a finished activity can still be collected. resume reads it to restart tracking.
     */
    private static WeakReference<Activity> currentActivity = null;

    /////////////////
    //// PUBLICS ////
    /////////////////

    public static void registerLifecycleCallbacks() {
        Application app = (Application) AppContext.getContext();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(final Activity activity) {
                new StringBuilder("-MONITOR : started ").append(activity.getClass().getSimpleName());
                // Counts this start and cancels any pending stop, so moving between activities
                // does not end the session.
                cancelScheduledStop();

                // Only one polling executor exists at a time. The previous activity's executor is
                // shut down before the new one is created.
                if (!sCallbackExecutor.isShutdown()) {
                    sCallbackExecutor.shutdown();
                }
                sCallbackExecutor = new ScheduledThreadPoolExecutor(2);
                // Checks every 200 ms with no initial delay and wraps the callback again if
                // anything replaced the wrapper. The instanceof test keeps it from wrapping its
                // own wrapper.
                sCallbackExecutor.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        Window window = activity.getWindow();

                        Window.Callback callback = window.getCallback();

                        new StringBuilder(" : sCallbackExecutor check instance : ").append(!(callback instanceof TouchWindowCallback));

                        if (!(callback instanceof TouchWindowCallback)) {
                            // Set custom callback to handle window events
                            window.setCallback(new TouchWindowCallback(callback, new TouchWindowCallback.TouchListener() {
                                @Override
                                public void onClick(TouchPoint touchPoint) {
                                    Logger.debug("User clicked: x=[" + touchPoint.getX() + "]y=[" + touchPoint.getY() + "]");
                                    // A click is passed as both a click and a final touch, so it
                                    // is resolved into a selector event.
                                    handleTouch(touchPoint, true, true);
                                }

                                @Override
                                public void onMove(TouchPoint touchPoint) {
                                    Logger.debug("User moved: x=[" + touchPoint.getX() + "]y=[" + touchPoint.getY() + "]");
                                    // Moves only add a touch point to the session.
                                    handleTouch(touchPoint, false, false);
                                }
                            }));
                        }
                    }
                }, 0L, 200L, TimeUnit.MILLISECONDS);

                currentActivity = new WeakReference<>(activity);

                // When paused, the activity is still remembered above, so resume can start
                // tracking it later.
                if (!isPaused) {
                    trackActivity(activity);
                    ActivityTracker.startNewRecording(activity.getClass().getSimpleName(), false);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Measured once. Later activities reuse the first values.
                if (screenWidth == -1) {
                    DisplayMetrics dm = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    screenHeight = dm.heightPixels;
                    screenWidth = dm.widthPixels;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                new StringBuilder("-MONITOR : stopped ").append(activity.getClass().getSimpleName());
                // Each stop lowers the counter, and only the one that reaches zero arms the
                // delayed stop.
                scheduleStop();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Registers a listener that reads the window's visible display frame on every layout pass of
     * the content view.
     */
    private static void attachLayoutListener(final Window window) {
        View rootContent = window.getDecorView().findViewById(android.R.id.content);

        rootContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                window.getDecorView().getWindowVisibleDisplayFrame(rect);

                new StringBuilder("-WINDOW : ").append(rect.left);
                new StringBuilder("-WINDOW : ").append(rect.top);
                new StringBuilder("-WINDOW : ").append(rect.right);
                new StringBuilder("-WINDOW : ").append(rect.bottom);
            }
        });
    }

    private static void trackActivity(Activity activity) {
        SessionManager.startSession();
        SessionManager.trackActivity(activity);
    }

    /**
     * Clears the paused flag. If the remembered activity still exists and no session is open, it
     * starts a session, records the activity and begins a recording, the same steps
     * onActivityStarted takes.
     */
    public static void resume() {
        isPaused = false;
        if (currentActivity != null && currentActivity.get() != null) {
            if (SessionManager.getSession("") == null) {
                SessionManager.startSession();
                SessionManager.trackActivity(currentActivity.get());
                ActivityTracker.startNewRecording(currentActivity.get().getClass().getSimpleName(), false);
            }
        }
    }

    static void handleTouch(TouchPoint touchPoint, boolean hasClick, boolean isFinalTouch) {
        // Touches that arrive with no open session are dropped.
        if (SessionManager.getSession("") == null) return;

        SessionManager.addTouch(touchPoint);

        if (hasClick || isFinalTouch) {
            // Resolve final gesture event and note it to current session
            GestureEvent gestureEvent = SelectorResolver.createTouchRecord(SessionManager.getActivity(), touchPoint);

            // createTouchRecord may return null, and then nothing is sent.
            if (gestureEvent != null) {
                sendSelectorEvent(gestureEvent);
            }
        }
    }

    private static void sendSelectorEvent(GestureEvent gestureEvent) {
        // Note new selector to current session
        SessionManager.addSelector(gestureEvent);

        try {
            // The gesture goes to JSON through Gson, then into a JSONObject for Tracker. A failure
            // here is swallowed after the selector was already added to the session.
            JSONObject json = new JSONObject(new Gson().toJson(gestureEvent));
            Tracker.trackSelectorEvent("Selector", json);
        } catch (Exception e) {
            new StringBuilder(" : class name : exception : ").append(e.getLocalizedMessage());
        }
    }

    private static void cancelScheduledStop() {
        // The increment runs before the null test, so every start is counted even when no stop is
        // pending.
        if (++refCount > 0 && idleExecutor != null) {
            idleExecutor.shutdownNow();
            idleExecutor = null;
        }
    }

    /**
     * Schedules to close current session if no other activity reference opens new one within a period.
     */
    private static void scheduleStop() {
        // A stop that leaves the counter above zero does nothing. At zero, an already pending stop
        // is kept rather than scheduled twice.
        if (--refCount == 0) {
            if (idleExecutor != null) {
                return;
            }

            // Runs 200 ms after the last stop unless a start cancels it first. It ends the touch
            // polling and flushes with false when not paused.
            Runnable stopTask = new Runnable() {
                @Override
                public void run() {

                    if (!sCallbackExecutor.isShutdown()) {
                        sCallbackExecutor.shutdown();
                    }

                    if (!isPaused) Flusher.flush(false);
                }
            };
            idleExecutor = new ScheduledThreadPoolExecutor(2);
            idleExecutor.schedule(stopTask, 200L, TimeUnit.MILLISECONDS);
        }
    }
}

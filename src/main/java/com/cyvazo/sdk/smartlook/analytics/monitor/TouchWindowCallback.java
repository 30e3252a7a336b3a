/*
 * Sits in front of an activity window's callback and classifies each touch sequence from raw
 * screen coordinates, then passes every event on unchanged. A down resets the state. Moves add up
 * path length and report a point each time the length passes a threshold. An up or cancel reports
 * either a click at the down point or a final move at the lift point.
 */
package com.cyvazo.sdk.smartlook.analytics.monitor;

import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.cyvazo.sdk.smartlook.analytics.events.TouchPoint;
import com.cyvazo.sdk.smartlook.util.DisplayUtils;

public final class TouchWindowCallback extends WindowCallbackWrapper implements Window.Callback {

    public interface TouchListener {
        void onMove(TouchPoint touchPoint); // MOVE/SCROLL/SWIPE (not click)

        void onClick(TouchPoint touchPoint); // TAP/CLICK (no move)
    }

    /**
     * Path length below which a gesture still counts as a tap. Both thresholds scale with the
     * display factor.
     */
    private static final float clickSlop = DisplayUtils.getDisplayFactor() * 0.03f;
    /**
     * Path length after which a move is reported and the running distance restarts.
     */
    private static final float moveThreshold = DisplayUtils.getDisplayFactor() * 0.07f;

    private float downX;
    private float downY;
    private float lastX;
    private float lastY;

    /**
     * Path length since the down or since the last reported move.
     */
    private float travelDistance;
    /**
     * Set true on down and false once the path reaches clickSlop. It stays false until the next
     * down.
     */
    private boolean isTap;

    private TouchListener listener;


    TouchWindowCallback(Window.Callback callback, TouchListener listener) {
        super(callback);
        this.listener = listener;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return super.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return super.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return super.onMenuItemSelected(featureId,item);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        super.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Masking strips the pointer index. Down and up actions of extra fingers match no case and
        // are only forwarded.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                recordDown(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                handleMove(ev);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handleUp(ev);
                break;
        }

        // Every event is forwarded whatever its action, so tracking never consumes a touch.
        return super.dispatchTouchEvent(ev);
    }

    private void recordDown(MotionEvent ev) {
        downX = ev.getRawX();
        downY = ev.getRawY();

        // Set init values
        lastX = downX;
        lastY = downY;
        travelDistance = 0;
        isTap = true;
    }

    private void handleMove(MotionEvent ev) {
        final float x = ev.getRawX();
        final float y = ev.getRawY();

        // Adds up segment lengths, so back-and-forth motion counts. With a factor of 1000, slop is
        // 30 and the threshold 70. Three 25 px moves total 75: the second ends the tap and the
        // third reports a move.
        travelDistance += distance(lastX, lastY, x, y);

        // Movement beyond the click slop is no longer a tap
        if (isTap && travelDistance >= clickSlop) {
            isTap = false;
        }

        if (travelDistance >= moveThreshold) {
            // Reset distance
            travelDistance = 0f;

            listener.onMove(new TouchPoint((int) x, (int) y));
        }

        // Store final x,y
        lastX = x;
        lastY = y;
    }

    private void handleUp(MotionEvent ev) {
        final float x = ev.getRawX();
        final float y = ev.getRawY();

        // A cancel also takes this path, so a cancelled gesture with little movement is reported
        // as a click.
        if (isTap) {
            // This is tap gesture, return down coordinates
            listener.onClick(new TouchPoint((int) downX, (int) downY));
        } else {
            // This is swipe gesture
            listener.onMove(new TouchPoint((int) x, (int) y));
        }
    }

    // Get euclid distance between 2 2D points
    private float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(Math.abs(x2 - x1), Math.abs(y2 - y1));
    }
}

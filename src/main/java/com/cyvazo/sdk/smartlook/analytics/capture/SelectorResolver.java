/*
 * Turns a touch on an activity into a GestureEvent describing the view that was hit, using
 * ViewHitTester to find the view under the point in the content view. A full-screen popup holding
 * a HighlightView can outline a recorded event's frame in green without taking touches or focus.
 */
package com.cyvazo.sdk.smartlook.analytics.capture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.cyvazo.sdk.smartlook.analytics.events.GestureEvent;
import com.cyvazo.sdk.smartlook.analytics.events.TouchPoint;

public final class SelectorResolver {
    /**
     * Returns null when activity is null or no view lies near the point. Otherwise it records the
     * view's visible bounds, resource name, the activity and view class names, and the current
     * time in epoch milliseconds.
     */
    public static GestureEvent createTouchRecord(Activity activity, TouchPoint touchPoint) {
        if (activity != null) {
            View contentView = ViewHitTester.getContentView(activity);
            View view = ViewHitTester.findTouchTarget(contentView, touchPoint.getX(), touchPoint.getY());
            if (view != null) {
                return new GestureEvent(
                        ViewHitTester.getVisibleBounds(view),
                        ViewHitTester.getResourceName(activity, view),
                        activity.getClass().getSimpleName(),
                        view.getClass().getSimpleName(),
                        System.currentTimeMillis());
            }
        }
        return null;
    }

    private static void notifyRecorded(Activity activity, GestureEvent gestureEvent) {
    }

    /**
     * The popup fills the anchor's window from (0,0); because it is not touchable, touches reach
     * the app underneath.
     */
    private static PopupWindow showOverlay(HighlightView highlightView, View anchorView) {
        final PopupWindow popupWindow =
                new PopupWindow(highlightView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setTouchable(false);
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(anchorView, 0, 0, 0);
        return popupWindow;
    }

    private static final class HighlightView extends View {
        private Paint highlightPaint;
        private Rect highlightRect;

        public HighlightView(Context context) {
            super(context);
            highlightRect = null;
            highlightPaint = new Paint();
            initPaint();
        }

        public HighlightView(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            highlightRect = null;
            highlightPaint = new Paint();
            initPaint();
        }

        public HighlightView(Context context, AttributeSet attributeSet, int defStyleAttr) {
            super(context, attributeSet, defStyleAttr);
            highlightRect = null;
            highlightPaint = new Paint();
            initPaint();
        }

        /**
         * Moves the event's frame up by offsetY pixels before drawing, so a frame top of 300 with offsetY 63
         * is drawn at 237. The offset is applied to the Rect that getRectangle returns.
         */
        public final void highlight(GestureEvent gestureEvent, int offsetY) {
            Rect rect = gestureEvent.view_frame.getRectangle();
            rect.offset(0, -offsetY);
            highlightRect = rect;
            invalidate();
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (highlightRect != null) {
                canvas.drawRect(this.highlightRect, this.highlightPaint);
            }
        }

        /**
         * An outline rather than a fill, so the highlighted view stays visible.
         */
        private void initPaint() {
            highlightPaint.setStyle(Paint.Style.STROKE);
            highlightPaint.setStrokeWidth(5.0f);
            highlightPaint.setColor(Color.GREEN);
        }
    }
}

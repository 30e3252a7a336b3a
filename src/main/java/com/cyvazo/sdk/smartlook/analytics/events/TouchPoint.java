/*
 * A touch position in screen pixels with its time in milliseconds; SessionData later rescales x
 * and y to the video frame and subtracts the recording start from t.
 */
package com.cyvazo.sdk.smartlook.analytics.events;

public final class TouchPoint {
    public long t;

    public int x;
    public int y;

    public TouchPoint(int x, int y, long t) {
        this.x = x;
        this.y = y;
        this.t = t;
    }

    /**
     * Stamps the touch with the current wall-clock time in milliseconds.
     */
    public TouchPoint(int x, int y) {
        this.x = x;
        this.y = y;
        this.t = System.currentTimeMillis();
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final long getT() {
        return this.t;
    }

    @Override
    public final String toString() {
        return "Touch{x=" + this.x + ", y=" + this.y + ", createdAt=" + this.t + '}';
    }
}

/*
 * Pairs an orientation value with its time t; SessionData subtracts the session start from t and
 * leaves orientation unchanged.
 */
package com.cyvazo.sdk.smartlook.analytics.events;

public final class OrientationRecord {
    public long t;
    public int orientation;

    public OrientationRecord(long t, int orientation) {
        this.t = t;
        this.orientation = orientation;
    }

    @Override
    public final String toString() {
        return "OrientationEvent{createdAt=" + this.t + ", orientation=" + this.orientation + '}';
    }
}

/*
 * Base for queued work; EncodeQueue calls encode() to run one task.
 */
package com.cyvazo.sdk.smartlook.analytics.video;

public abstract class EncodeTask {
    public abstract void encode();
}

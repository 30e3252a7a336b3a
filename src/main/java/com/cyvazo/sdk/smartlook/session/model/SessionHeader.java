/*
 * Per-request header that holds the pid, vid and writer host passed in, plus the user agent of a
 * newly built DeviceMetadata and the screen size ActivityMonitor holds at the moment of
 * construction.
 */
package com.cyvazo.sdk.smartlook.session.model;

import com.cyvazo.sdk.smartlook.analytics.monitor.ActivityMonitor;

public final class SessionHeader {
    private String source = "mobile";
    private String version = "0.1.3";
    private String pid;
    private String vid;
    private String writerHost;
    private String userAgent;
    private int deviceWidth;
    private int deviceHeight;

    public SessionHeader(String pid, String vid, String writerHost) {
        this.pid = pid;
        this.vid = vid;
        this.writerHost = writerHost;
        this.userAgent = new DeviceMetadata().userAgent;
        this.deviceWidth = ActivityMonitor.screenWidth;
        this.deviceHeight = ActivityMonitor.screenHeight;
    }
}

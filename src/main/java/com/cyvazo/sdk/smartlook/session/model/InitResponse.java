package com.cyvazo.sdk.smartlook.session.model;

/**
 * The server's answer to a session init: the visitor (vid) and project (pid) ids, where recordings
 * and analytics are written and whether each is allowed, and the store group of the uploads.
 */
public final class InitResponse {
    private boolean ok;
    private String vid;
    private String pid;
    private Writer recording;
    private Writer analytics;
    private Options options;

    public boolean isOk() {
        return this.ok;
    }

    public String getVid() {
        return this.vid;
    }

    public String getPid() {
        return this.pid;
    }

    public Writer getRecording() {
        return this.recording;
    }

    public Writer getAnalytics() {
        return this.analytics;
    }

    public Options getOptions() {
        return this.options;
    }

    public boolean isRecordingAllowed() {
        return this.recording != null && this.recording.allowed;
    }

    public boolean isAnalyticsAllowed() {
        return this.analytics != null && this.analytics.allowed;
    }

    public static final class Writer {
        private boolean allowed;
        private String writerHost;

        public String getWriterHost() {
            return this.writerHost;
        }
    }

    public static final class Options {
        private String storeGroup;

        public String getStoreGroup() {
            return this.storeGroup;
        }
    }
}

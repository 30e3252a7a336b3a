package com.cyvazo.sdk.smartlook.analytics.recording.model;

/**
 * Names a recording batch in its upload: the batch key, and the start and length of its session
 * part in milliseconds.
 */
public final class RecordData {
    private String recordKey;
    private long sessionStart;
    private long sessionDuration;

    public RecordData(String recordKey, long sessionStart, long sessionDuration) {
        this.recordKey = recordKey;
        this.sessionStart = sessionStart;
        this.sessionDuration = sessionDuration;
    }
}

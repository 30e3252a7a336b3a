package com.cyvazo.sdk.smartlook.session.model;

/**
 * The server's answer to a find: the session id (sid) and the id of one recording batch (rid).
 */
public final class FindResponse {
    private boolean ok;
    private String sid;
    private String rid;

    public boolean isOk() {
        return this.ok;
    }

    public String getSid() {
        return this.sid;
    }

    public String getRid() {
        return this.rid;
    }
}

/*
 * The body of an identity update for a running session: visitor id and session id, with the new
 * identifier and properties.
 */
package com.cyvazo.sdk.smartlook.session.model;

public final class UpdateRequest {
    private String vid;
    private String sid;
    private String userIdentifier;
    private String userProperties;

    public UpdateRequest(String vid, String sid, String userIdentifier, String userProperties) {
        this.vid = vid;
        this.sid = sid;
        this.userIdentifier = userIdentifier;
        this.userProperties = userProperties;
    }
}

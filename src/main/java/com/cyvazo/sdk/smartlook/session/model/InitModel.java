package com.cyvazo.sdk.smartlook.session.model;

/**
 * The body of a session init. visitorId is null until a first init has given the visitor an id.
 */
public final class InitModel {
    private String visitorId;
    private String apiKey;
    private String userIdentifier;
    private String userProperties;

    public InitModel(String visitorId, String apiKey, String userIdentifier, String userProperties) {
        this.visitorId = visitorId;
        this.apiKey = apiKey;
        this.userIdentifier = userIdentifier;
        this.userProperties = userProperties;
    }
}

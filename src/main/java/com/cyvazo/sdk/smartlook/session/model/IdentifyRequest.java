/*
 * The body that identifies a user: the project's API key, the user identifier and the user
 * properties as given.
 */
package com.cyvazo.sdk.smartlook.session.model;

public final class IdentifyRequest {
    private String apiKey;
    private String userIdentifier;
    private String userProperties;

    public IdentifyRequest(String apiKey, String userIdentifier, String userProperties) {
        this.apiKey = apiKey;
        this.userIdentifier = userIdentifier;
        this.userProperties = userProperties;
    }
}

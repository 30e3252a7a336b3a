/*
 * A server answer that carries only whether the call succeeded.
 */
package com.cyvazo.sdk.smartlook.session.model;

public final class ApiResponse {
    private boolean ok;

    public boolean isOk() {
        return this.ok;
    }
}

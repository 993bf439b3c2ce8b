package com.valmelia.application.model;

/**
 * The stored login of the user.
 */
public final class AuthCredentials {
    public final String authToken;
    public final String mipId;

    /**
     * Both fields go into the "session" object of SessionInfo.toJson.
     */
    public AuthCredentials(String authToken, String mipId) {
        this.authToken = authToken;
        this.mipId = mipId;
    }
}

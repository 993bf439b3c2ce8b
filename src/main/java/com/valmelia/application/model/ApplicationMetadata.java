package com.valmelia.application.model;

/**
 * Where the backend of a session is.
 */
public final class ApplicationMetadata {
    public final String url;

    /**
     * The url is written as the top-level "url" key of SessionInfo.toJson.
     */
    public ApplicationMetadata(String url) {
        this.url = url;
    }
}

package com.valmelia.http;

/**
 * A request that cannot be read; the status is the one to answer with.
 */
public class ResponseException extends Exception {
    /**
     * Set from NanoHTTPD's status by name in HttpSession; read by whoever catches it.
     */
    public final Status status;

    public ResponseException(Status status, String message) {
        super(message);
        this.status = status;
    }
}

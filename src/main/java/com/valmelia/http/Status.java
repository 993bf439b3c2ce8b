/*
 * Lists the HTTP statuses the server answers with, each pairing a code with its reason phrase, and
 * implements NanoHTTPD's IStatus so responses carry them directly. getDescription joins the two,
 * e.g. NOT_FOUND gives "404 Not Found".
 */
package com.valmelia.http;

import fi.iki.elonen.NanoHTTPD;

/**
 * HTTP status of a response.
 */
public enum Status implements NanoHTTPD.Response.IStatus {
    OK(200, "OK"),
    NO_CONTENT(204, "No Content"),
    BAD_REQUEST(400, "Bad Request"),
    NOT_FOUND(404, "Not Found"),
    METHOD_NOT_ALLOWED(405, "Method Not Allowed"),
    INTERNAL_ERROR(500, "Internal Server Error"),
    SERVICE_UNAVAILABLE(503, "Service Unavailable");

    private final int requestStatus;
    private final String description;

    Status(int requestStatus, String description) {
        this.requestStatus = requestStatus;
        this.description = description;
    }

    /**
     * The status of a code, or null for a code not listed here.
     */
    public static Status lookup(int requestStatus) {
        // A linear scan over the constants. The codes are distinct, so the first match is the only
        // one.
        for (Status status : values()) {
            if (status.requestStatus == requestStatus) {
                return status;
            }
        }
        return null;
    }

    @Override
    public String getDescription() {
        return requestStatus + " " + description;
    }

    @Override
    public int getRequestStatus() {
        return requestStatus;
    }
}

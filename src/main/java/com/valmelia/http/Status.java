package com.valmelia.http;

import fi.iki.elonen.NanoHTTPD;

/**
 * HTTP status of a response.
 */
public enum Status implements NanoHTTPD.Response.IStatus {
    OK(200, "OK"),
    BAD_REQUEST(400, "Bad Request"),
    METHOD_NOT_ALLOWED(405, "Method Not Allowed"),
    INTERNAL_ERROR(500, "Internal Server Error");

    private final int requestStatus;
    private final String description;

    Status(int requestStatus, String description) {
        this.requestStatus = requestStatus;
        this.description = description;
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

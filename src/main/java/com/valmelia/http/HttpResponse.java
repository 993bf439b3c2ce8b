package com.valmelia.http;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;

/**
 * A response a route handler answers with; NanoHTTPD sends it.
 */
public class HttpResponse extends NanoHTTPD.Response {
    /**
     * Package-private, so responses are built through ResponseFactory with their byte count.
     */
    HttpResponse(com.valmelia.http.Status status, String mimeType, InputStream data, long totalBytes) {
        super(status, mimeType, data, totalBytes);
    }
}

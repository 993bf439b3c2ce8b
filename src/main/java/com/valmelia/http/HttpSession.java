package com.valmelia.http;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.Map;

/**
 * One HTTP request as NanoHTTPD read it.
 */
public class HttpSession {
    private final NanoHTTPD.IHTTPSession session;

    HttpSession(NanoHTTPD.IHTTPSession session) {
        this.session = session;
    }

    /**
     * Reads the body; a POST body that is not a form is put under "postData".
     */
    public void parseBody(Map<String, String> files) throws IOException, ResponseException {
        try {
            session.parseBody(files);
        } catch (NanoHTTPD.ResponseException e) {
            throw new ResponseException(Status.valueOf(e.getStatus().name()), e.getMessage());
        }
    }

    /**
     * Header names are lower-case.
     */
    public Map<String, String> getHeaders() {
        return session.getHeaders();
    }

    @SuppressWarnings("deprecation")
    public Map<String, String> getParameters() {
        return session.getParms();
    }
}

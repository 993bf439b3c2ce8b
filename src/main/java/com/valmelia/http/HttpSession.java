package com.valmelia.http;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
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
            // The two status enums are matched by constant name; valueOf throws
            // IllegalArgumentException for a NanoHTTPD status with no constant here.
            throw new ResponseException(Status.valueOf(e.getStatus().name()), e.getMessage());
        }
    }

    /**
     * Header names are lower-case.
     */
    public Map<String, String> getHeaders() {
        return session.getHeaders();
    }

    /**
     * The request's path, without the query.
     */
    public String getUri() {
        return session.getUri();
    }

    /**
     * The body, unread: as many bytes as the content-length header gives.
     */
    public InputStream getInputStream() {
        return session.getInputStream();
    }

    /**
     * getParms is deprecated in NanoHTTPD; its map holds a single value per name.
     */
    @SuppressWarnings("deprecation")
    public Map<String, String> getParameters() {
        return session.getParms();
    }
}

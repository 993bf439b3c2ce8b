/*
 * Returns a POST body unchanged with the request's own content type, whatever that type is, and
 * turns body-parsing errors into error responses.
 */
package com.valmelia.server.handler;

import com.valmelia.http.HttpRequest;
import com.valmelia.http.HttpResponse;
import com.valmelia.http.HttpSession;
import com.valmelia.http.ResponseException;
import com.valmelia.http.ResponseFactory;
import com.valmelia.http.Status;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class EchoHandler extends BaseHandler {
    private static final String logTag = EchoHandler.class.getSimpleName();

    @Override
    public final HttpResponse post(HttpRequest request, HttpSession session, Gson gson) {
        HttpResponse response;
        Map<String, String> files = new HashMap<>();
        try {
            session.parseBody(files);
            // postData is read only after parseBody returns; a body that leaves no postData entry
            // passes null as the content.
            response = ResponseFactory.newResponse(Status.OK, session.getHeaders().get("content-type"), files.get("postData"));
        } catch (IOException ex) {
            response = ResponseFactory.newResponse(Status.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL ERROR: IOException: " + ex.getMessage());
        } catch (ResponseException ex) {
            // The status comes from the exception itself rather than a fixed 500, and its message
            // becomes the text/plain body.
            response = ResponseFactory.newResponse(ex.status, "text/plain", ex.getMessage());
        }
        return response;
    }
}

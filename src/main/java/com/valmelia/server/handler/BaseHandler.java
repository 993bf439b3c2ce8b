/*
 * Default route handler: every HTTP method answers 405 unless a subclass overrides it. Only get
 * and post can be overridden, since put, delete and patch are final. extractJsonBody gives
 * subclasses the raw JSON text of a request body.
 */
package com.valmelia.server.handler;

import com.valmelia.http.HttpRequest;
import com.valmelia.http.HttpResponse;
import com.valmelia.http.HttpSession;
import com.valmelia.http.ResponseException;
import com.valmelia.http.ResponseFactory;
import com.valmelia.http.RouteHandler;
import com.valmelia.http.Status;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BaseHandler implements RouteHandler {
    private static final String logTag = BaseHandler.class.getSimpleName();

    @Override
    public HttpResponse get(HttpRequest request, HttpSession session) {
        return ResponseFactory.newResponse(Status.METHOD_NOT_ALLOWED, null, null);
    }

    @Override
    public final HttpResponse put(HttpRequest request, HttpSession session) {
        return ResponseFactory.newResponse(Status.METHOD_NOT_ALLOWED, null, null);
    }

    @Override
    public HttpResponse post(HttpRequest request, HttpSession session, Gson gson) {
        return ResponseFactory.newResponse(Status.METHOD_NOT_ALLOWED, null, null);
    }

    @Override
    public final HttpResponse delete(HttpRequest request, HttpSession session) {
        return ResponseFactory.newResponse(Status.METHOD_NOT_ALLOWED, null, null);
    }

    @Override
    public final HttpResponse patch(HttpRequest request, HttpSession session) {
        return ResponseFactory.newResponse(Status.METHOD_NOT_ALLOWED, null, null);
    }

    public static String extractJsonBody(HttpSession httpSession) {
        Map<String, String> files = new HashMap<>();
        // Parse errors are only printed; the method then goes on with whatever the map holds,
        // which may lack postData.
        try { httpSession.parseBody(files); } catch (IOException ex) { ex.printStackTrace(); } catch(ResponseException ex) { ex.printStackTrace(); }
        // header names are lower-cased; the parsed body is stored under the "postData" key
        String contentType = (httpSession.getHeaders().get("content-type"));
        // Any content type without application/json, such as text/plain, returns null, and Gson
        // turns a null string into a null object, which the handlers answer with 400. A type such
        // as application/json; charset=utf-8 still passes.
        return contentType != null && contentType.contains("application/json") ? files.get("postData") : null;
    }
}

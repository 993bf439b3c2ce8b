/*
 * Serves the head unit's HTTP API on the phone. A request under the API prefix becomes a MIP
 * request. That request goes to the app with a new response queue registered in respQ, and the
 * server thread blocks until an answer or the time-out, then turns the answer into the HTTP
 * response. A poll of the long-polling path blocks instead on the app's event queue, so queued
 * events reach the head unit only when it polls.
 */
package com.valmelia.config;

import com.google.gson.Gson;
import com.valmelia.application.manager.LongPollRequest;
import com.valmelia.connection.ResponseCallback;
import com.valmelia.connection.RouteConfigurer;
import com.valmelia.hap.A;
import com.valmelia.http.HttpRequest;
import com.valmelia.http.HttpResponse;
import com.valmelia.http.HttpSession;
import com.valmelia.http.ResponseFactory;
import com.valmelia.http.RouteHandler;
import com.valmelia.http.RouteTable;
import com.valmelia.http.Status;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.mip.message.MipRequest;
import com.valmelia.mip.message.MipResponse;
import com.valmelia.notify.handler.MessageHandler;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Routes of the MIP server: each request of the head unit becomes a MIP transaction, whose answer
 * (or time-out) is the HTTP response; the head unit collects the events queued for it by polling.
 */
public class HupConnectionConfig implements RouteConfigurer, ResponseCallback {
    public static final String LONG_POLLING_PATH = "/hap/api/1.0/longPolling";

    /** Longer than the HMI's time-out, whose answer then comes first. */
    static final long RESPONSE_TIMEOUT_MS = 35000;
    /**
     * How long one poll keeps the connection open waiting for an event before it answers 204.
     */
    static final long POLL_TIMEOUT_MS = 20000;

    @Override
    public void configureRoutes(RouteTable routeTable) {
        routeTable.addRoute(LONG_POLLING_PATH, LongPollRoute.class);
        // The router tries routes with parameters last; ":path" takes any number of segments.
        routeTable.addRoute("/hap/api/1.0/:path", MipRoute.class);
    }

    @Override
    public void addRoutes(RouteTable routeTable) {
        configureRoutes(routeTable);
    }

    /**
     * Gives the request to the app as a MIP transaction and waits for its answer.
     */
    public static class MipRoute implements RouteHandler {
        @Override
        public HttpResponse get(HttpRequest request, HttpSession session) {
            // Each verb passes only its name; the URI, parameters, headers and body all come from
            // the session in transact.
            return transact("GET", session);
        }

        @Override
        public HttpResponse put(HttpRequest request, HttpSession session) {
            return transact("PUT", session);
        }

        @Override
        public HttpResponse post(HttpRequest request, HttpSession session, Gson gson) {
            return transact("POST", session);
        }

        @Override
        public HttpResponse delete(HttpRequest request, HttpSession session) {
            return transact("DELETE", session);
        }

        @Override
        public HttpResponse patch(HttpRequest request, HttpSession session) {
            return transact("PATCH", session);
        }
    }

    /**
     * Failing to read the body gives 400 before anything is registered, and an interrupt gives
     * 500. Once the queue is registered, the finally removes it from respQ whatever happens, so
     * the map holds no queue after the method returns.
     */
    static HttpResponse transact(String method, HttpSession session) {
        A app = A.getInstance();
        byte[] content;
        try {
            content = readBody(session);
        } catch (IOException e) {
            return ResponseFactory.newResponse(Status.BAD_REQUEST, "text/plain", e.getMessage());
        }
        // The headers are copied into a new map, so changes on the MIP side do not touch the
        // session's own header map.
        MipRequest request = new MipRequest(0, method, session.getUri(), session.getParameters(),
                new HashMap<String, Object>(session.getHeaders()), content);
        final LinkedBlockingQueue<MipResponse> queue = new LinkedBlockingQueue<MipResponse>();
        // The queue is registered under the request's sequence number before processing starts, so
        // an answer that comes at once already finds it.
        app.respQ.put(request.sequenceNumber, queue);
        try {
            // The handler offers the response to the same queue this thread polls; offer on an
            // unbounded LinkedBlockingQueue does not block.
            app.processMipTransaction(new PendingRequest(request, queue, new MessageHandler() {
                @Override
                public boolean handle(MipResponse response) {
                    return queue.offer(response);
                }
            }));
            // With no answer in time, the reply carries the same error code that
            // A.processMipTransaction uses for an HMI time-out.
            MipResponse response = queue.poll(RESPONSE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            return toHttp(response != null ? response : MipResponse.error(request.sequenceNumber, 170000));
        } catch (InterruptedException e) {
            return ResponseFactory.newResponse(Status.INTERNAL_ERROR, "text/plain", e.getMessage());
        } finally {
            app.respQ.remove(request.sequenceNumber);
        }
    }

    /** The body as the content-length header gives it; null when there is none. */
    private static byte[] readBody(HttpSession session) throws IOException {
        // Only the lower-case header name is looked up. For example, "content-length: 12" reads
        // exactly 12 bytes, while a missing, zero or negative length gives a null body without
        // touching the stream.
        String length = session.getHeaders().get("content-length");
        if (length == null || Integer.parseInt(length.trim()) <= 0) {
            return null;
        }
        byte[] content = new byte[Integer.parseInt(length.trim())];
        // readFully blocks until every byte has arrived; a stream that ends early throws
        // EOFException, which transact answers with 400.
        new DataInputStream(session.getInputStream()).readFully(content);
        return content;
    }

    /**
     * A MIP code for which Status.lookup finds no status is answered with 500. Content-Type and
     * the body go through respond, and the other headers are copied as strings.
     */
    static HttpResponse toHttp(MipResponse response) {
        Status status = Status.lookup(response.code);
        HttpResponse http = respond(status != null ? status : Status.INTERNAL_ERROR, response.getHeader("Content-Type"),
                response.content);
        for (Map.Entry<String, Object> header : response.headers.entrySet()) {
            // Content-Type is already set by respond and the length comes from the body, so both
            // are skipped in any letter case to avoid duplicate headers.
            if (!header.getKey().equalsIgnoreCase("Content-Type") && !header.getKey().equalsIgnoreCase("Content-Length")) {
                http.addHeader(header.getKey(), String.valueOf(header.getValue()));
            }
        }
        return http;
    }

    private static HttpResponse respond(Status status, String mimeType, byte[] content) {
        // A null body is sent as zero bytes with length 0.
        byte[] body = content != null ? content : new byte[0];
        return ResponseFactory.newResponse(status, mimeType, new ByteArrayInputStream(body), body.length);
    }

    /**
     * Answers with the oldest event queued for the head unit, or 204 when none comes in time.
     */
    public static class LongPollRoute implements RouteHandler {
        @Override
        public HttpResponse get(HttpRequest request, HttpSession session) {
            try {
                // poll removes the oldest event, so each event is answered to one poll only.
                LongPollRequest event = A.getInstance().qLongPolling.poll(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                return event == null ? ResponseFactory.newResponse(Status.NO_CONTENT, null, null)
                        : respond(Status.OK, event.contentType, event.content);
            } catch (InterruptedException e) {
                return ResponseFactory.newResponse(Status.INTERNAL_ERROR, "text/plain", e.getMessage());
            }
        }

        @Override
        public HttpResponse put(HttpRequest request, HttpSession session) {
            // Only GET is served; each other verb answers 405 through put.
            return ResponseFactory.newResponse(Status.METHOD_NOT_ALLOWED, null, null);
        }

        @Override
        public HttpResponse post(HttpRequest request, HttpSession session, Gson gson) {
            return put(request, session);
        }

        @Override
        public HttpResponse delete(HttpRequest request, HttpSession session) {
            return put(request, session);
        }

        @Override
        public HttpResponse patch(HttpRequest request, HttpSession session) {
            return put(request, session);
        }
    }
}

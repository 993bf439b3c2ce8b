/*
 * Starts HttpServer on a loopback ServerSocket with one route and checks, through
 * HttpURLConnection, how GET, POST and unknown paths are handled. The route's extra values reach
 * the handler as request components, and query parameters and headers reach it through the
 * session. A POST body comes back as the answer. GreetHandler is the route's handler and answers
 * put, delete and patch with 405.
 */
package com.valmelia.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.Gson;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HttpServerTest {
    /** Answers GET with its components, a header and a parameter; POST with its body. */
    public static class GreetHandler implements RouteHandler {
        @Override
        public HttpResponse get(HttpRequest request, HttpSession session) {
            // Component 0 is the route's first extra value (hello) and component 1 is 7, read as
            // an Integer. The test sends X-Unit but reads x-unit, so session header keys are
            // expected in lower case.
            return ResponseFactory.newResponse(Status.OK, "text/plain", request.getComponent(0, String.class)
                    + " " + session.getParameters().get("name") + " " + request.getComponent(1, Integer.class)
                    + " " + session.getHeaders().get("x-unit"));
        }

        @Override
        public HttpResponse post(HttpRequest request, HttpSession session, Gson gson) {
            Map<String, String> files = new HashMap<>();
            try {
                // For a JSON body, parseBody leaves the raw body under postData. A multipart body
                // without a boundary throws ResponseException, whose status is returned.
                session.parseBody(files);
                return ResponseFactory.newResponse(Status.OK, "application/json", files.get("postData"));
            } catch (IOException e) {
                return ResponseFactory.newResponse(Status.INTERNAL_ERROR, null, null);
            } catch (ResponseException e) {
                return ResponseFactory.newResponse(e.status, "text/plain", e.getMessage());
            }
        }

        @Override
        public HttpResponse put(HttpRequest request, HttpSession session) {
            return ResponseFactory.newResponse(Status.METHOD_NOT_ALLOWED, null, null);
        }

        @Override
        public HttpResponse delete(HttpRequest request, HttpSession session) {
            // Delete and patch reuse put's 405 answer.
            return put(request, session);
        }

        @Override
        public HttpResponse patch(HttpRequest request, HttpSession session) {
            return put(request, session);
        }
    }

    @Test
    public void routesRequestsToTheHandlerWithItsComponents() throws IOException {
        ServerSocket socket = new ServerSocket();
        RouteTable routes = new RouteTable();
        // build runs before addRoute; the greet route then gets its two components, hello and 7.
        routes.build();
        routes.addRoute("/hap/api/1.0/greet", GreetHandler.class, "hello", 7);
        HttpServer server = new HttpServer("127.0.0.1", 0, socket);
        server.routes = routes;
        server.start();
        // The port is read after start, once the server has bound the socket given port 0, which
        // means any free port.
        String base = "http://127.0.0.1:" + socket.getLocalPort();

        HttpURLConnection get = open(base + "/hap/api/1.0/greet?name=hu");
        get.setRequestProperty("X-Unit", "main");
        // Traced: component hello, parameter hu, component 7, header main gives "hello hu 7 main".
        assertEquals("hello hu 7 main", body(get, 200));

        assertEquals("{\"uuid\":\"u-1\"}", body(post(base, "application/json"), 200));
        // A multipart body without boundary cannot be parsed: the handler answers the exception's status.
        body(post(base, "multipart/form-data"), 400);
        // A path with no route gets 404.
        body(open(base + "/nowhere"), 404);

        server.stop();
        assertFalse(server.isRunning());
    }

    private static HttpURLConnection open(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private static HttpURLConnection post(String base, String contentType) throws IOException {
        HttpURLConnection post = open(base + "/hap/api/1.0/greet");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", contentType);
        // The body is written before getResponseCode, so it goes out with the request.
        post.getOutputStream().write("{\"uuid\":\"u-1\"}".getBytes(StandardCharsets.UTF_8));
        return post;
    }

    private static String body(HttpURLConnection connection, int status) throws IOException {
        assertEquals(status, connection.getResponseCode());
        // Error codes are read from the error stream, which may be null; the loop then returns an
        // empty string.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; in != null && (b = in.read()) != -1; ) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }
}

package com.valmelia.http;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD;

/**
 * The routes of an {@link HttpServer}, kept by NanoHTTPD's router.
 */
public class RouteTable {
    /**
     * This router is never started; it only matches sessions to routes, so its port is never used.
     */
    private final RouterNanoHTTPD router = new RouterNanoHTTPD(0);

    /**
     * The handler answers the requests for the path; the components are given to it through
     * {@link HttpRequest#getComponent}.
     */
    public void addRoute(String path, Class<? extends RouteHandler> handlerClass, Object... components) {
        // Each request is served by a new instance of handlerClass.
        router.addRoute(path, handlerClass, components);
    }

    /**
     * Paths with no route are answered 404.
     */
    public void build() {
        router.setNotFoundHandler(RouterNanoHTTPD.Error404UriHandler.class);
    }

    NanoHTTPD.Response process(NanoHTTPD.IHTTPSession session) {
        return router.serve(session);
    }
}

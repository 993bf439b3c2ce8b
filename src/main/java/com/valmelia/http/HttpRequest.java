package com.valmelia.http;

import fi.iki.elonen.router.RouterNanoHTTPD;

/**
 * The route a request came in on.
 */
public class HttpRequest {
    private final RouterNanoHTTPD.UriResource uriResource;

    HttpRequest(RouterNanoHTTPD.UriResource uriResource) {
        this.uriResource = uriResource;
    }

    /**
     * The route's components, in the order given to {@link RouteTable#addRoute}.
     */
    public <T> T getComponent(int index, Class<T> type) {
        // The type must match the stored component, or the cast throws ClassCastException.
        return uriResource.initParameter(index, type);
    }
}

/*
 * Adapts NanoHTTPD's router callbacks to typed handler methods: each default override wraps the
 * router's UriResource in an HttpRequest and the raw session in an HttpSession, then returns
 * whatever the matching abstract method builds. Only post also receives a Gson. The router has no
 * patch callback, so PATCH requests come in through other and are passed to patch from there.
 */
package com.valmelia.http;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD;

import java.util.Map;

/**
 * Answers the requests of one route. A new instance serves each request; the NanoHTTPD router
 * calls the default methods, which hand the request on by method.
 */
public interface RouteHandler extends RouterNanoHTTPD.UriResponder {
    HttpResponse get(HttpRequest request, HttpSession session);

    HttpResponse put(HttpRequest request, HttpSession session);

    HttpResponse post(HttpRequest request, HttpSession session, Gson gson);

    HttpResponse delete(HttpRequest request, HttpSession session);

    HttpResponse patch(HttpRequest request, HttpSession session);

    @Override
    default NanoHTTPD.Response get(RouterNanoHTTPD.UriResource uriResource, Map<String, String> urlParams,
            NanoHTTPD.IHTTPSession session) {
        return get(new HttpRequest(uriResource), new HttpSession(session));
    }

    @Override
    default NanoHTTPD.Response put(RouterNanoHTTPD.UriResource uriResource, Map<String, String> urlParams,
            NanoHTTPD.IHTTPSession session) {
        return put(new HttpRequest(uriResource), new HttpSession(session));
    }

    @Override
    default NanoHTTPD.Response post(RouterNanoHTTPD.UriResource uriResource, Map<String, String> urlParams,
            NanoHTTPD.IHTTPSession session) {
        // A fresh Gson is made for every POST, so no Gson instance is shared between requests.
        return post(new HttpRequest(uriResource), new HttpSession(session), new Gson());
    }

    @Override
    default NanoHTTPD.Response delete(RouterNanoHTTPD.UriResource uriResource, Map<String, String> urlParams,
            NanoHTTPD.IHTTPSession session) {
        return delete(new HttpRequest(uriResource), new HttpSession(session));
    }

    @Override
    default NanoHTTPD.Response other(String method, RouterNanoHTTPD.UriResource uriResource,
            Map<String, String> urlParams, NanoHTTPD.IHTTPSession session) {
        // The method name must equal "PATCH" exactly. Any other method that reaches here, such as
        // OPTIONS, gets 405 with a null mime type and null text, which gives an empty body.
        return "PATCH".equals(method) ? patch(new HttpRequest(uriResource), new HttpSession(session))
                : ResponseFactory.newResponse(Status.METHOD_NOT_ALLOWED, null, null);
    }
}

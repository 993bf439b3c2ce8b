/*
 * Extends the certificate server with a third HTTP server on port 8090, whose routes come from
 * routeConfigurer, and also adds the callback's routes to the 8080 table. super.connect calls the
 * buildRoutes override below, so the 8080 server gets both sets of routes before it starts.
 */
package com.valmelia.connection;

import android.content.Context;

import com.valmelia.http.HttpServer;
import com.valmelia.http.RouteTable;
import com.valmelia.mcs_android.layer.LayerException;

import java.io.IOException;
import java.net.ServerSocket;

public class LocalServer extends CertificateServer {
    private static final String logTag = LocalServer.class.getSimpleName();

    private HttpServer localServer;
    public RouteConfigurer routeConfigurer;

    public LocalServer(Context context) {
        super(context);
    }

    @Override
    protected final void disconnect() {
        super.disconnect();
        if (localServer != null) { localServer.stop(); }
    }

    @Override
    protected final void connect() throws LayerException, IOException {
        // The 8080 server starts first; if that throws, the 8090 server is never created.
        super.connect();
        ServerSocket socket = serverSocketFactory.createServerSocket();
        RouteTable routeTable = new RouteTable();
        routeTable.build();
        if (routeConfigurer != null) { routeConfigurer.configureRoutes(routeTable); }
        localServer = new HttpServer(host, 8090, socket);
        localServer.routes = routeTable;
        localServer.start();
    }

    @Override
    protected final RouteTable buildRoutes() {
        RouteTable routeTable = super.buildRoutes();
        if (callback != null) { callback.addRoutes(routeTable); }
        return routeTable;
    }
}

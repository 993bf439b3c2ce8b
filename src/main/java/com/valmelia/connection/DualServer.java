/*
 * Runs two plain HTTP servers together: port 8090 with routes from routeConfigurer and port 8080
 * with routes from the callback. Each table is built empty, then filled by its source before its
 * server starts. The pair counts as available only while both run.
 */
package com.valmelia.connection;

import android.content.Context;

import com.valmelia.http.HttpServer;
import com.valmelia.http.RouteTable;
import com.valmelia.mcs_android.layer.LayerException;

import java.io.IOException;
import java.net.ServerSocket;

public class DualServer extends BluetoothConnectionBase {
    private static final String logTag = DualServer.class.getSimpleName();

    private HttpServer mipServer;
    private HttpServer httpServer;
    public RouteConfigurer routeConfigurer;

    public DualServer(Context context) {
        super(context);
    }

    @Override
    public final boolean isAvailable() {
        return mipServer != null && mipServer.isRunning() && httpServer != null && httpServer.isRunning();
    }

    @Override
    protected final void connect() throws LayerException, IOException {
        // port 8090: routes come from the route configurer
        ServerSocket socket = serverSocketFactory.createServerSocket();
        RouteTable routeTable = new RouteTable();
        routeTable.build();
        // With no configurer set, the 8090 server starts with an empty route table.
        if (routeConfigurer != null) { routeConfigurer.configureRoutes(routeTable); }
        mipServer = new HttpServer(host, 8090, socket);
        mipServer.routes = routeTable;
        mipServer.start();

        // port 8080: routes come from the callback
        socket = serverSocketFactory.createServerSocket();
        routeTable = new RouteTable();
        routeTable.build();
        if (callback != null) { callback.addRoutes(routeTable); }
        httpServer = new HttpServer(host, 8080, socket);
        httpServer.routes = routeTable;
        // If starting the 8080 server throws, the 8090 server is left running until disconnect,
        // which stops whichever servers exist.
        httpServer.start();
    }

    @Override
    protected final void disconnect() {
        if (mipServer != null) { mipServer.stop(); }
        if (httpServer != null) { httpServer.stop(); }
    }
}

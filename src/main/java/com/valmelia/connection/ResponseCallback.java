package com.valmelia.connection;

import com.valmelia.http.RouteTable;

/**
 * Adds its routes to a server's routes before the server starts.
 */
public interface ResponseCallback {
    void addRoutes(RouteTable routeTable);
}

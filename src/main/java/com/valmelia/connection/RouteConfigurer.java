/*
 * Fills a freshly built route table before its server starts.
 */
package com.valmelia.connection;

import com.valmelia.http.RouteTable;

public interface RouteConfigurer {
    void configureRoutes(RouteTable routeTable);
}

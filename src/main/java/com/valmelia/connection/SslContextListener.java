/*
 * Receives an SSLContext once a client certificate chain has been stored.
 */
package com.valmelia.connection;

import javax.net.ssl.SSLContext;

public interface SslContextListener {
    void onSslContextReady(SSLContext sslContext);
}

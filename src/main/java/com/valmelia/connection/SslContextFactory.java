/*
 * Builds a TLS SSLContext from the given key managers, letting the provider choose default trust
 * managers and randomness, and returns null if setup fails.
 */
package com.valmelia.connection;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

public final class SslContextFactory {

    public static SSLContext create(KeyManager[] keyManagers) {
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            sslContext = null;
        }
        return sslContext;
    }
}

/*
 * Links certificate readiness to the owning CertificateServer: the first ready context starts its
 * TLS server, and later ones are ignored while it runs.
 */
package com.valmelia.connection;

import javax.net.ssl.SSLContext;

final class SecureServerStarter implements SslContextListener {
    final CertificateServer owner;

    SecureServerStarter(CertificateServer owner) {
        this.owner = owner;
    }

    @Override
    public final void onSslContextReady(SSLContext sslContext) {
        if (owner.sslServer != null && owner.sslServer.isRunning()) {
            // secure server already running; nothing to do
        } else {
            try {
                owner.startSecureServer(sslContext);
            } catch (Exception ex) {
                // Start failures stop here, so the caller never sees them.
                ex.printStackTrace();
            }
        }
    }
}

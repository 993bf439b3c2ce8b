/*
 * Keeps one shared set of trust managers built from X.509 certificates. load parses each stream
 * into an in-memory key store, builds managers from it with the default algorithm and stores them
 * in the public field. Each later load replaces the earlier managers completely.
 */
package com.valmelia.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Trust managers over the backend certificates Choreo is given; null (the platform's trust) until
 * then.
 */
public final class TrustManagerProvider {
    private static final TrustManagerProvider INSTANCE = new TrustManagerProvider();

    public TrustManager[] trustManagers;

    public static TrustManagerProvider instance() {
        return INSTANCE;
    }

    /** Trusts exactly the given certificates; an empty list keeps the platform's trust. */
    public synchronized void load(List<InputStream> certificates) throws GeneralSecurityException, IOException {
        if (certificates.isEmpty()) {
            trustManagers = null;
            return;
        }
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates the empty store that the certificates are added to.
        store.load(null, null);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        int i = 0;
        for (InputStream in : certificates) {
            try {
                Certificate cert = factory.generateCertificate(in);
                // Aliases only need to be distinct within the store; e.g. three certificates
                // become cert0, cert1 and cert2.
                store.setCertificateEntry("cert" + i++, cert);
            } finally {
                // Each stream is closed even when parsing it fails. A parse error propagates
                // before trustManagers is assigned, so the previous managers stay in place.
                in.close();
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        trustManagers = tmf.getTrustManagers();
    }
}

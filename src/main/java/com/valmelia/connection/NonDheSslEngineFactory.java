/*
 * Produces SSL engines that turn off every cipher suite whose name contains "DHE". The filtered
 * list is computed once, from the first engine's enabled suites, and reused for every later
 * engine.
 */
package com.valmelia.connection;

import com.valmelia.http.SslEngineFactory;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public final class NonDheSslEngineFactory extends SslEngineFactory {
    private String[] cipherSuites;

    public NonDheSslEngineFactory(SSLContext sslContext) {
        super(sslContext);
    }

    @Override
    public final SSLEngine createEngine() {
        SSLEngine engine = super.createEngine();
        if (cipherSuites == null) {
            String[] enabledCipherSuites = engine.getEnabledCipherSuites();
            List<String> list = new ArrayList<>();
            for (String suite : enabledCipherSuites) {
                // This is a substring test, so ECDHE suites go too:
                // TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 is dropped, while
                // TLS_RSA_WITH_AES_128_GCM_SHA256 is kept.
                if (!suite.contains("DHE")) {
                    list.add(suite);
                }
            }
            cipherSuites = new String[list.size()];
            list.toArray(cipherSuites);
        }
        engine.setEnabledCipherSuites(this.cipherSuites);
        return engine;
    }
}

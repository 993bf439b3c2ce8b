/*
 * A process-wide X509ExtendedKeyManager that answers every alias choice with the single public
 * alias field. It serves that alias's chain and private key from a KeyStoreManager, which it
 * creates and loads only once context has been set. Callers set context and alias before a TLS
 * handshake uses this object.
 */
package com.valmelia.connection;

import android.content.Context;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

public class ClientKeyManager extends X509ExtendedKeyManager {

    private static final String TAG = ClientKeyManager.class.getSimpleName();

    /**
     * Created eagerly; the context and alias fields are shared by every user of the singleton.
     */
    private static ClientKeyManager INSTANCE = new ClientKeyManager();

    private KeyStoreManager keyStoreManager;

    /** Required for the KeyStoreManager to load. */
    public Context context = null;

    /**
     * Returned by each choose method and used for chain and key lookups; null until assigned.
     */
    public String alias;

    private ClientKeyManager() {
        super();
    }

    /** Singleton. */
    public static ClientKeyManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null while context is unset. Once created, the manager is reused and load is not run
     * again.
     */
    public final KeyStoreManager getKeyStoreManager() {
        if (keyStoreManager == null && context != null) {
            keyStoreManager = new KeyStoreManager(context);
            keyStoreManager.load();
        }
        return keyStoreManager;
    }

    /**
     * Verify that the supplied certification chain is still "active" (i.e. hasn't expired).
     * @param chain  A chain of certificates in X509 format.
     * @param now  The current system time, in millis.
     * @return True if every certificate in the chain is valid, false otherwise.
     */
    public static boolean isChainValid(X509Certificate[] chain, final long now) {
        // Returns false at the first null, not-yet-valid or expired certificate, and false for an
        // empty chain. The bounds are inclusive: with notBefore 1000 and notAfter 2000, now 2000
        // passes and now 2001 fails.
        boolean result = false;
        for (X509Certificate cert : chain) {
            if (cert == null || now < cert.getNotBefore().getTime() || now > cert.getNotAfter().getTime()) {
                return result;
            }
        }
        result = chain.length > 0;
        return result;
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] principals, Socket socket) {
        return alias;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] principals, Socket socket) {
        return alias;
    }

    @Override
    public X509Certificate[] getCertificateChain(String requestedAlias) {
        // The requested alias is ignored; the configured alias is always used.
        return getKeyStoreManager().getCertificateChain(alias);
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] principals) {
        // Lists every alias in the store, without filtering by key type or issuer.
        return getKeyStoreManager().getAliases();
    }

    @Override
    public PrivateKey getPrivateKey(String requestedAlias) {
        return getKeyStoreManager().getPrivateKey(alias);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] principals) {
        // Always a one-element array, holding null if no alias was set.
        return new String[]{ alias };
    }

    @Override
    public String chooseEngineClientAlias(String[] keyTypes, Principal[] principals, SSLEngine sslEngine) {
        return alias;
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] principals, SSLEngine sslEngine) {
        return alias;
    }

}

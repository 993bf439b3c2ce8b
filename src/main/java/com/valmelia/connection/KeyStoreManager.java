package com.valmelia.connection;

import android.content.Context;

import com.valmelia.hap.P;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

/**
 * Keeps a keystore in the app's private "keystore" file, protected by a random password made for this
 * install and kept in the app's private preferences.
 */
public class KeyStoreManager {

    private static final String TAG = KeyStoreManager.class.getSimpleName();

    private static final String KEY_PASSWORD = "KeyStoreManager.KEY_PASSWORD";

    private final char[] password;

    private KeyStore keyStore = null;

    private final Context context;

    private final KeyStore.ProtectionParameter protection;

    public KeyStoreManager(Context context) {
        this.context = context;
        this.password = installPassword(context);
        this.protection = new KeyStore.PasswordProtection(password);
    }

    /**
     * The install's key store password, made on first use; a key store file written before it was made
     * cannot be opened with it, so that file is dropped and an empty one made in its place.
     */
    private static char[] installPassword(Context context) {
        String password = P.getS(KEY_PASSWORD, null);
        if (password == null) {
            password = new BigInteger(130, new SecureRandom()).toString(32);
            P.setS(KEY_PASSWORD, password);
            context.deleteFile("keystore");
        }
        return password.toCharArray();
    }

    /**
     * Open the Key Store file and load it with the install's password.
     * @return True if the Key Store was loaded.
     */
    public final boolean load() {
        boolean result = false;
        final FileInputStream fis = openInputStream();
        if (fis != null) {
            try {
                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(fis, password);
                result = true;
            } catch (Exception ex) {
                // Fall-through to result.
            }
            try { fis.close(); } catch (IOException ignored) {}
        }
        return result;
    }

    /**
     * Save the contents of the Key Store to its file location on the file system.
     * @return True if the Key Store was saved successfully.
     */
    public final boolean save() {
        boolean result = false;
        if (keyStore != null) {
            final FileOutputStream fos = openOutputStream();
            if (fos != null) {
                try {
                    keyStore.store(fos, password);
                    result = true;
                } catch (Exception ex) {
                    // Fall-through to result.
                }
                try { fos.close(); } catch (IOException ignored) {}
            }
        }
        return result;
    }

    /**
     * Access to the Key Store file through the Android Context; an empty one is created if missing.
     * @return A valid Input Stream pointing to the Key Store, or null if it could not be opened or created.
     */
    private FileInputStream openInputStream() {
        FileInputStream fis = null;
        try {
            fis = context.openFileInput("keystore");
        } catch (FileNotFoundException e) {
            if (createEmptyKeystore()) {
                try { fis = context.openFileInput("keystore"); } catch (FileNotFoundException ignored) {}
            }
        }
        return fis;
    }

    /**
     * If there's no Key Store to load, we create an empty one here, which can then be loaded.
     * @return True if the empty Key Store was created, false otherwise.
     */
    private boolean createEmptyKeystore() {
        boolean result = false;
        // The stream is never closed here; the store call writes the data before the file is read
        // back.
        final FileOutputStream fos = openOutputStream();
        if (fos != null) {
            try {
                KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading a null stream creates an empty keystore of the default type.
                keystore.load(null, password);
                keystore.store(fos, password);
                result = true;
            } catch (Exception ex) {
                // Fall-through to result.
            }
        }
        return result;
    }

    private FileOutputStream openOutputStream() {
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE overwrites the existing file.
            fos = context.openFileOutput("keystore", Context.MODE_PRIVATE);
        } catch (FileNotFoundException ignored) {
            // Fall-through to null.
        }
        return fos;
    }

    /**
     * Fetch the certificate chain from the Key Store.
     * @param alias  The alias labeling the desired certificate chain.
     * @return An array of X509 Certificate objects, or null if the chain could not be read.
     */
    public final X509Certificate[] getCertificateChain(String alias) {
        X509Certificate[] chain = null;
        if (keyStore != null) {
            Certificate[] keyStoreChain;
            CertificateFactory certFactory;
            try {
                // Returns null when the alias has no chain, because reading length on null throws.
                keyStoreChain = this.keyStore.getCertificateChain(alias);
                certFactory = CertificateFactory.getInstance("X.509");
                chain = new X509Certificate[keyStoreChain.length];
            } catch (Exception ex) {
                return null;
            }
            try {
                for (int k = 0; k < keyStoreChain.length; ++k) {
                    // Entries that are not X.509 are left as null in the array.
                    chain[k] = keyStoreChain[k].getType().contains("X.509") ? (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(keyStoreChain[k].getEncoded())) : null;
                }
            } catch (Exception ex) {
                // Keep the certificates converted so far.
            }
        }
        return chain;
    }

    /**
     * Private key fetched from the Key Store.
     * @param alias  The alias labeling the desired private key.
     * @return A valid PrivateKey or null if the fetch failed.
     */
    public final PrivateKey getPrivateKey(String alias) {
        PrivateKey privateKey = null;
        if (keyStore != null) {
            try {
                // Only private-key entries give a result; certificate-only or secret-key entries
                // give null.
                KeyStore.Entry entry = keyStore.getEntry(alias, protection);
                if (entry instanceof KeyStore.PrivateKeyEntry) {
                    privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                }
            } catch (Exception ignored) {
                // Fall-through to null.
            }
        }
        return privateKey;
    }

    public final String[] getAliases() {
        // Returns an empty array instead of null when the store is not loaded or cannot be read.
        String[] result = new String[0];
        if (keyStore != null) {
            try {
                List<String> list = Collections.list(keyStore.aliases());
                result = list.toArray(new String[list.size()]);
            } catch (KeyStoreException ex) {
                // Fall-through to default.
            }
        }
        return result;
    }

    /**
     * Add a Key Entry.
     * @param alias  An alias of your choosing.
     * @param key  A valid Key.
     * @param chain  An array of certificates in the signing chain organized in X509 format.
     * @return True if successfully stored and/or overwritten.
     */
    public final boolean setKeyEntry(String alias, Key key, X509Certificate[] chain) {
        boolean result = false;
        if (keyStore != null) {
            try {
                // Replaces any existing entry with the same alias; the key uses the same
                // password as the store.
                keyStore.setKeyEntry(alias, key, password, chain);
                result = true;
            } catch (KeyStoreException e) {
                // Fall-through to result.
            }
        }
        return result;    }

    /** Delete the registered key with the supplied alias. */
    public final boolean deleteEntry(String alias) {
        if (keyStore != null) {
            try {
                keyStore.deleteEntry(alias);
                return true;
            } catch (KeyStoreException ignored) {
                // Fall-through to false.
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder output = new StringBuilder();
        if (keyStore != null) {
            try {
                for (String alias : Collections.list(keyStore.aliases())) {
                    Certificate[] chain = keyStore.getCertificateChain(alias);
                    Key key = keyStore.getKey(alias, password);
                    output.append("alias=").append(alias).append(", chainLength=").append(chain != null ? chain.length : 0).append(", key=").append(key != null ? key.toString() : "null");
                }
            } catch (Exception ex) {
                // ignored
            }
        }
        return output.toString();
    }
}

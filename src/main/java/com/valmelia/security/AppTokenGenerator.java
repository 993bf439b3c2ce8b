package com.valmelia.security;

import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the App-Token header: the key version and the time, signed with the host's key. Without a
 * key the token carries no signature.
 */
public final class AppTokenGenerator {
    private static final AppTokenGenerator INSTANCE = new AppTokenGenerator();

    public String version;
    /** The host's key (base64), from KeyDecoder. */
    public String key;

    /**
     * instance() shares one generator and its version and key; create() gives a separate one.
     */
    public static AppTokenGenerator instance() {
        return INSTANCE;
    }

    public static AppTokenGenerator create() {
        return new AppTokenGenerator();
    }

    public String token() {
        return build();
    }

    public String build() {
        // Example: version "3" gives "KeyVersion=3;Time=<millis>"; the time makes each token
        // differ.
        String data = "KeyVersion=" + version + ";Time=" + System.currentTimeMillis();
        String signature = "";
        if (key != null) {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                // The key is decoded from Base64 to the raw HMAC-SHA256 key bytes.
                mac.init(new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "HmacSHA256"));
                signature = Base64.encodeToString(mac.doFinal(data.getBytes()), Base64.NO_WRAP);
            } catch (GeneralSecurityException e) {
                // the token goes without a signature
            }
        }
        // The whole "data&signature" string is Base64-encoded once more, without line breaks.
        return Base64.encodeToString((data + "&" + signature).getBytes(), Base64.NO_WRAP);
    }
}

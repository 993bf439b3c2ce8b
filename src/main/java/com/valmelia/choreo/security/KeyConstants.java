package com.valmelia.choreo.security;

/**
 * Names the trust store of a backend host. No host has a named trust store of its own here, so every
 * host gets "" and the platform's trust.
 */
public final class KeyConstants {
    /**
     * The url is ignored, so every caller gets the same name.
     */
    public static String trustStoreNameFor(String url) {
        return "";
    }
}

package com.valmelia.choreo.security;

/**
 * Gives the key of a backend host. The maker's keys are not part of this code: there is no key for
 * any host, and callers go on without one.
 */
public final class KeyDecoder {
    /**
     * The url is ignored; the result is always null.
     */
    public static String keyForHost(String url) {
        return null;
    }
}

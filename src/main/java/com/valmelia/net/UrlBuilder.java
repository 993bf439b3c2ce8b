/*
 * Builds backend URLs from the services base URL stored in preferences, falling back to a fixed
 * default when none is stored.
 */
package com.valmelia.net;

import com.valmelia.hap.P;

import java.net.MalformedURLException;
import java.net.URL;

public final class UrlBuilder {
    public static URL buildLoginUrl() {
        return toUrl(getBaseUrl() + "account_services/api/1.0/account/login");
    }

    public static URL toUrl(String str) {
        try {
            return new URL(str);
        } catch (MalformedURLException e) {
            // Rethrown as an unchecked exception, so callers need no throws clause.
            throw new IllegalArgumentException("str2url ", e);
        }
    }

    public static String getBaseUrl() {
        String url = P.getChoreoServicesUrl();
        // Paths are appended directly, so the stored base URL must end with "/", which InitTask
        // ensures when it saves it.
        return url.length() <= 0 ? "https://services-gateway.example/" : url;
    }
}

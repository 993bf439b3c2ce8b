/*
 * Builds and caches the Retrofit client of the Choreo services. init stores the fallback URL and
 * app key and loads the given certificates. getApi then builds the client lazily, adding an
 * App-Token header to every request and TLS from the loaded trust managers, and builds it again
 * whenever the effective base URL changes. Both methods are synchronized on the class, so a
 * rebuild cannot run during a reload.
 */
package com.valmelia.choreo;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;
import com.valmelia.choreo.model.TimeSync;
import com.valmelia.hap.P;
import com.valmelia.net.MainThreadCallback;
import com.valmelia.security.AppTokenGenerator;
import com.valmelia.security.TrustManagerProvider;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.net.ssl.SSLContext;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

/**
 * Client of the Choreo services. Requests go to the services URL stored by the Settings screen when
 * there is one, to the URL given to {@link #init} otherwise.
 */
public final class Choreo {
    private static String initUrl;
    private static String key;
    private static String apiUrl;
    private static ChoreoApi api;

    public static synchronized void init(String url, String key, List<InputStream> certificates) throws IOException {
        Choreo.initUrl = url;
        Choreo.key = key;
        // Dropping the cached client makes the next getApi build a new SSL context from the
        // certificates loaded below, because the old client keeps the trust managers it was built
        // with.
        Choreo.api = null;
        try {
            TrustManagerProvider.instance().load(certificates);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * A stored services URL wins, and an empty one falls back to the init URL.
     */
    public static String getBaseUrl() {
        String url = P.getChoreoServicesUrl();
        return url.length() > 0 ? url : initUrl;
    }

    public static synchronized ChoreoApi getApi() {
        String url = getBaseUrl();
        // The client is rebuilt when none is cached or when the effective URL differs from the one
        // it was built for, for example after a services URL is stored over the init URL.
        if (api == null || !url.equals(apiUrl)) {
            OkHttpClient client = new OkHttpClient();
            client.interceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    // A new token is built for each request, and key is read when the request is
                    // made, so a later init changes the key without a rebuild.
                    AppTokenGenerator gen = AppTokenGenerator.create();
                    gen.version = "1";
                    gen.key = key;
                    return chain.proceed(chain.request().newBuilder().header("App-Token", gen.build()).build());
                }
            });
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, TrustManagerProvider.instance().trustManagers, null);
                client.setSslSocketFactory(sc.getSocketFactory());
            } catch (GeneralSecurityException e) {
                // the platform's default trust is used
            }
            api = new Retrofit.Builder().baseUrl(url).client(client)
                    .addConverterFactory(GsonConverterFactory.create()).build().create(ChoreoApi.class);
            apiUrl = url;
        }
        return api;
    }

    /**
     * Fetches the server time asynchronously, and the result or failure goes to the callback.
     */
    public static void syncTime(MainThreadCallback<TimeSync> callback) {
        getApi().getTime().enqueue(callback);
    }
}

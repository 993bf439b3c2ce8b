/*
 * Forwards GET requests to the certificate authority's time endpoint, returning its body and
 * content type on success and a bodiless 400 otherwise. A new OkHttp client and Retrofit instance
 * are built on every request, so the base URL expression is evaluated on each call.
 */
package com.valmelia.server.handler;

import com.valmelia.choreo.ChoreoApi;
import com.valmelia.hap.P;
import com.valmelia.http.HttpRequest;
import com.valmelia.http.HttpResponse;
import com.valmelia.http.HttpSession;
import com.valmelia.http.ResponseFactory;
import com.valmelia.http.Status;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.logging.HttpLoggingInterceptor;

import java.io.IOException;

import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

public class TimeHandler extends BaseHandler {
    private static final String logTag = TimeHandler.class.getSimpleName();
    /** Preference that points the CA time requests at another server. */
    public static final String KEY_CA_TIME_URL = "TimeHandler.KEY_CA_TIME_URL";

    @Override
    public final HttpResponse get(HttpRequest request, HttpSession session) {
        OkHttpClient okHttpClient = new OkHttpClient();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BASIC logs request and response lines only, not headers or bodies.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        okHttpClient.interceptors().add(logging);
        Retrofit.Builder builder = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create()).
                baseUrl(P.getS(KEY_CA_TIME_URL, "http://203.0.113.10:7861")).client(okHttpClient);
        ChoreoApi choreoApi = builder.build().create(ChoreoApi.class);

        // Starts as 400 and is replaced only by a successful upstream reply, so a non-2xx upstream
        // status also ends in 400.
        HttpResponse response = ResponseFactory.newResponse(Status.BAD_REQUEST, null, null);
        try {
            Response<ResponseBody> resp = choreoApi.getCaTime().execute();
            if (resp.isSuccess()) {
                response = ResponseFactory.newResponse(Status.OK, resp.body().contentType().toString(), resp.body().string());
            }
        } catch (IOException ioex) {
            // request failed; the BAD_REQUEST response is returned
        }
        return response;
    }
}

/*
 * Declares the Retrofit calls of the Choreo services: the server time, plus the certificate
 * authority's revocation list, its signing of a request and its time.
 */
package com.valmelia.choreo;

import com.squareup.okhttp.ResponseBody;
import com.valmelia.choreo.model.TimeSync;
import com.valmelia.choreo.model.certificate_authority.CertificateSigningRequest;
import com.valmelia.choreo.model.certificate_authority.PemCertificateChain;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;

/**
 * The Choreo services: server time and the certificate authority.
 */
public interface ChoreoApi {
    /**
     * Paths have no leading slash, so they resolve against the base URL and its path, which
     * Choreo.getApi chooses.
     */
    @GET("choreo/api/1.0/time")
    Call<TimeSync> getTime();

    @GET("choreo/api/1.0/ca/crl")
    Call<ResponseBody> getCrl();

    @POST("choreo/api/1.0/ca/csr")
    Call<PemCertificateChain> requestCsr(@Body CertificateSigningRequest request);

    @GET("choreo/api/1.0/ca/time")
    Call<ResponseBody> getCaTime();
}

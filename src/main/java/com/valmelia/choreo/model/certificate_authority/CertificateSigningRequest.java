package com.valmelia.choreo.model.certificate_authority;

/**
 * A PEM certificate signing request for the certificate authority, with the client's signature of it.
 */
public final class CertificateSigningRequest {
    private final String csr;
    private final String signature;

    /**
     * Gson sends both fields under their own names, csr and signature.
     */
    public CertificateSigningRequest(String csr, String signature) {
        this.csr = csr;
        this.signature = signature;
    }
}

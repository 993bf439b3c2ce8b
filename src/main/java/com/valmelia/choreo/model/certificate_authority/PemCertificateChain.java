package com.valmelia.choreo.model.certificate_authority;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The certificate chain the certificate authority signed, leaf first, each certificate in PEM.
 */
public final class PemCertificateChain {
    /**
     * The JSON key is "chain"; null when the response has none.
     */
    @SerializedName("chain")
    private List<String> pemCertChain;

    public List<String> getPemCertChain() {
        return pemCertChain;
    }
}

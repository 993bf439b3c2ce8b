/*
 * Makes sure a client certificate chain exists for the uuid in a POST body, then hands a fresh
 * SSLContext to the listener registered on the route. If the key store has no chain for the uuid,
 * or the chain is not valid now, it generates a 2048-bit RSA key pair and builds a CSR with
 * subject CN=<uuid>. The CSR is PEM-encoded, signed with an HMAC and sent to the certificate API.
 * The returned PEM chain is parsed and stored with the private key under the uuid. Most helpers
 * report failure by returning null or an empty result instead of throwing.
 */
package com.valmelia.server.handler;

import android.content.Context;
import android.util.Base64;

import com.valmelia.choreo.Choreo;
import com.valmelia.choreo.model.certificate_authority.CertificateSigningRequest;
import com.valmelia.choreo.model.certificate_authority.PemCertificateChain;
import com.valmelia.choreo.security.KeyDecoder;
import com.valmelia.http.HttpRequest;
import com.valmelia.http.HttpResponse;
import com.valmelia.http.HttpSession;
import com.valmelia.http.ResponseFactory;
import com.valmelia.http.Status;
import com.valmelia.connection.ClientKeyManager;
import com.valmelia.connection.SslContextFactory;
import com.valmelia.connection.SslContextListener;
import com.valmelia.server.model.UuidHolder;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManager;

import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.crypto.params.AsymmetricKeyParameter;
import org.spongycastle.crypto.util.PrivateKeyFactory;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.spongycastle.operator.bc.BcRSAContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.util.encoders.Hex;

public class CertificateIdentityHandler extends BaseHandler {
    private static final String logTag = CertificateIdentityHandler.class.getSimpleName();

    @Override
    public final HttpResponse post(HttpRequest request, HttpSession session, Gson gson) {
        HttpResponse response;
        int index=0;
        boolean success = true;
        // Components arrive in the order CertificateServer registered them: Context at index 0,
        // then the listener.
        Context context = request.getComponent(index++, Context.class);
        SslContextListener sslContextListener = request.getComponent(index++, SslContextListener.class);
        UuidHolder uuidHolder = gson.fromJson(extractJsonBody(session), UuidHolder.class);
        if (uuidHolder == null || uuidHolder.uuid == null) {
            response = ResponseFactory.newResponse(Status.BAD_REQUEST, "text/plain", "BAD REQUEST ERROR: Invalid content");
        } else {
            String uuid = uuidHolder.uuid;
            ClientKeyManager keyManager = ClientKeyManager.getInstance();
            X509Certificate[] chain;
            // The shared singleton's alias is switched to this uuid on every valid request,
            // whether or not a new chain is made.
            keyManager.alias = uuid;
            // The chain is assigned inside the condition; a stored chain that is valid now skips
            // key generation and leaves success true.
            if ((chain = keyManager.getCertificateChain(uuid)) == null || !ClientKeyManager.isChainValid(chain, System.currentTimeMillis())) {
                KeyPair keyPair = generateKeyPair();
                chain = requestCertificates(uuid, keyPair);
                // requestCertificates returns an empty array rather than null on failure, so the
                // length test is what catches it.
                success = chain != null && chain.length > 0;
                if (success) {
                    PrivateKey privateKey = keyPair.getPrivate();
                    keyManager.alias = uuid;
                    // With &&, save runs only after setKeyEntry succeeds; if either fails the
                    // answer is 500 and no SSLContext is made.
                    success = keyManager.getKeyStoreManager().setKeyEntry(uuid, privateKey, chain)
                            && keyManager.getKeyStoreManager().save();
                }
            }
            if (success) {
                // This also runs when an existing chain was reused. The listener CertificateServer
                // registers ignores the context while its TLS server runs and catches its own
                // start failures, so OK follows whether or not a server starts.
                sslContextListener.onSslContextReady(SslContextFactory.create(new KeyManager[]{ClientKeyManager.getInstance()}));
                response = ResponseFactory.newResponse(Status.OK, "", "");
            } else {
                response = ResponseFactory.newResponse(Status.INTERNAL_ERROR, "text/plain", "");
            }
        }
        return response;
    }

    private static KeyPair generateKeyPair() {
        KeyPair kp = null;
        try {
            // addProvider leaves the provider list unchanged when a provider named BC is already
            // installed, so repeated calls add nothing.
            Security.addProvider(new BouncyCastleProvider());
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
            kpg.initialize(2048);
            kp = kpg.generateKeyPair();
        } catch (Exception e) {
            // the key pair stays null on failure
        }
        // A null key pair makes buildCsr throw on getPublic inside requestCertificates' try block,
        // which turns it into an empty chain and a 500.
        return kp;
    }

    private static X509Certificate[] requestCertificates(String uuid, KeyPair kp) {
        X509Certificate[] certificateChain;
        try {
            PKCS10CertificationRequest csr = buildCsr(uuid, kp);
            String signingKey;
            String signature;
            StringWriter sw = new StringWriter();
            JcaPEMWriter writer = new JcaPEMWriter(sw);
            writer.writeObject(csr);
            writer.close();
            String rawcsr = sw.toString();
            // The HMAC key is chosen by the API's base URL.
            signingKey = KeyDecoder.keyForHost(Choreo.getBaseUrl());
            signature = signRequest(rawcsr, signingKey);

            CertificateSigningRequest certificateSigningRequest = new CertificateSigningRequest(rawcsr, signature);
            // This is a blocking call on the handler's thread; a null body, as for a non-2xx
            // reply, gives an empty chain.
            PemCertificateChain pemCertificateChain = Choreo.getApi().requestCsr(certificateSigningRequest).execute().body();
            if (pemCertificateChain == null) {
                certificateChain = new X509Certificate[0];
            } else {
                List<X509Certificate> chain = parseCertificateChain(pemCertificateChain);
                certificateChain = chain.toArray(new X509Certificate[chain.size()]);
            }
        } catch (Exception e) {
            // Any failure in building, signing, sending or parsing ends here, such as a PEM entry
            // without its end marker.
            certificateChain = new X509Certificate[0];
        }

        return certificateChain;
    }

    private static List<X509Certificate> parseCertificateChain(PemCertificateChain certChain) {
        List<X509Certificate> certificates = new ArrayList<>();
        CertificateFactory certFactory;
        try {
            certFactory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            return certificates;
        }
        if (certChain != null) {

            List<String> pemCerts = certChain.getPemCertChain();
            for (String rawPemCert : pemCerts) {
                final String prefix = "-----BEGIN CERTIFICATE-----\n";
                final String suffix = "-----END CERTIFICATE-----\n";
                // Both markers must appear exactly, each with its trailing newline. A missing
                // suffix makes indexOf return -1 and substring throw
                // StringIndexOutOfBoundsException, which is caught only in requestCertificates.
                int offset = rawPemCert.indexOf(prefix);
                // offset now points just past the 28-character prefix, at the first Base64
                // character.
                offset += prefix.length();
                int endIndex = rawPemCert.indexOf(suffix, offset);

                String x509Pem = rawPemCert.substring(offset, endIndex);
                byte[] decoded = Base64.decode(x509Pem, Base64.DEFAULT);

                ByteArrayInputStream is = new ByteArrayInputStream(decoded);
                try {
                    certificates.add((X509Certificate) certFactory.generateCertificate(is));
                } catch (CertificateException e) {
                    // skip certificates that fail to parse
                }
            }
        }
        return certificates;
    }

    private static PKCS10CertificationRequest buildCsr(String uuid, KeyPair keyPair) {
        X500Name name = new X500Name("CN=" + uuid);
        SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());

        PKCS10CertificationRequestBuilder builder = new PKCS10CertificationRequestBuilder(name, subjectPublicKeyInfo);
        AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption);

        DefaultDigestAlgorithmIdentifierFinder digestFinder = new DefaultDigestAlgorithmIdentifierFinder();
        // The finder maps sha256WithRSAEncryption to the SHA-256 digest identifier that the RSA
        // signer needs.
        AlgorithmIdentifier digestAlgorithm = digestFinder.find(signatureAlgorithm);
        PKCS10CertificationRequest csr = null;
        try {
            AsymmetricKeyParameter akp = PrivateKeyFactory.createKey(keyPair.getPrivate().getEncoded());
            // The CSR is signed with the key pair's own private key, as PKCS#10 requires.
            csr = builder.build(new BcRSAContentSignerBuilder(signatureAlgorithm, digestAlgorithm).build(akp));
        } catch (Exception e) {
            // the request stays null on failure
        }
        return csr;
    }

    private static String signRequest(String csrdata, String key) {
        String keyversion = "1";
        String clienttype = "ANDROID";
        String signature = null;
        long time = System.currentTimeMillis();
        try {
            // The HMAC input is the PEM CSR followed by KeyVersion=1;Type=ANDROID;Time=<ms>, and
            // the same timestamp appears again in the clear part of the signature.
            String data = "KeyVersion=" + keyversion + ";Type=" + clienttype + ";Time=" + time;
            data = csrdata + data;
            // The key string is Base64 text and is decoded to raw HMAC key bytes.
            byte[] keyBytes = Base64.decode(key.getBytes(), Base64.DEFAULT);
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKey);
            byte[] hmacData = mac.doFinal(data.getBytes("ascii"));
            String hmacstr = Hex.toHexString(hmacData);
            // For example, at time 1000 the text before encoding is
            // KeyVersion=1;Type=ANDROID;Time=1000& followed by 64 hex characters, since
            // HMAC-SHA256 yields 32 bytes.
            signature = "KeyVersion=" + keyversion + ";Type=" + clienttype + ";Time=" + time +
                    "&" + hmacstr;
            // NO_WRAP keeps the Base64 text on one line with no newlines.
            signature = Base64.encodeToString(signature.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception ex) {
            System.err.println("something bad happened");
            ex.printStackTrace();
        }
        // The result is null on any failure, and requestCertificates passes that null into the
        // request unchanged.
        return signature;
    }
}

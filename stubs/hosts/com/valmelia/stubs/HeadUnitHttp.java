package com.valmelia.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands in for the head unit's HTTP client: builds its HTTP/1.1 requests (sent by
 * {@link HeadUnitStandIn#http}), reads the answers, and speaks HTTPS to the phone's TLS server on
 * port 443, trusting only the given CA.
 */
public final class HeadUnitHttp {
    private static final Pattern CONTENT_LENGTH = Pattern.compile("(?i)content-length: *(\\d+)");

    /** A request that keeps the connection alive; headers are given as name, value, name, value... */
    public static String request(String method, String path, String contentType, String body, String... headers) {
        StringBuilder request = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: 192.168.0.3\r\n");
        for (int i = 0; i + 1 < headers.length; i += 2) {
            request.append(headers[i]).append(": ").append(headers[i + 1]).append("\r\n");
        }
        if (contentType != null) {
            request.append("Content-Type: ").append(contentType).append("\r\n");
        }
        String content = body == null ? "" : body;
        return request.append("Content-Length: ").append(content.getBytes(StandardCharsets.UTF_8).length)
                .append("\r\n\r\n").append(content).toString();
    }

    public static int status(String response) {
        return Integer.parseInt(response.substring(9, 12));
    }

    public static String body(String response) {
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    /** The request over TLS to port 443; the server's certificate chain is given back in peer[0]. */
    public static String secure(HeadUnitStandIn headUnit, X509Certificate ca, X509Certificate[][] peer, String request)
            throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        Socket plain = headUnit.connect(443);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, "192.168.0.3", 443, true)) {
            socket.startHandshake();
            peer[0] = (X509Certificate[]) socket.getSession().getPeerCertificates();
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            int length = -1;
            while (response.size() != length) {
                int b = in.read();
                if (b < 0) {
                    throw new IOException("Connection closed in the response");
                }
                response.write(b);
                if (length < 0 && response.toString("UTF-8").endsWith("\r\n\r\n")) {
                    Matcher header = CONTENT_LENGTH.matcher(response.toString("UTF-8"));
                    // Only Content-Length marks where a response ends, unlike a full HTTP/1.1
                    // client. With no such header, reading stops right after the blank line, so a
                    // chunked body or one ended by closing the connection is not read.
                    length = response.size() + (header.find() ? Integer.parseInt(header.group(1)) : 0);
                }
            }
            return response.toString("UTF-8");
        }
    }
}

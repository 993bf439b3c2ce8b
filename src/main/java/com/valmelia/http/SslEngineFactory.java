package com.valmelia.http;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;

/**
 * Server-side TLS settings of an {@link HttpServer}, from one SSLContext.
 */
public class SslEngineFactory {
    private final SSLContext sslContext;

    public SslEngineFactory(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public SSLEngine createEngine() {
        SSLEngine engine = sslContext.createSSLEngine();
        engine.setUseClientMode(false);
        return engine;
    }

    /**
     * TLS over an accepted connection, with the settings of {@link #createEngine()}.
     */
    SSLSocket createSocket(Socket socket) throws IOException {
        // The engine is made only to read the server-side parameters of the context, which are
        // then copied onto the socket.
        SSLEngine engine = createEngine();
        // autoClose true: closing the TLS socket also closes the accepted one. Host and port are
        // the peer's.
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket,
                socket.getInetAddress().getHostAddress(), socket.getPort(), true);
        sslSocket.setSSLParameters(engine.getSSLParameters());
        // Always false, from createEngine(), so this side handshakes as the server.
        sslSocket.setUseClientMode(engine.getUseClientMode());
        return sslSocket;
    }
}

package com.valmelia.http;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * NanoHTTPD on a given server socket, which start() binds to host and port; requests go to the
 * routes.
 */
public class HttpServer extends NanoHTTPD {
    public RouteTable routes;
    private SslEngineFactory sslEngineFactory;

    public HttpServer(String host, int port, final ServerSocket serverSocket) {
        super(host, port);
        setServerSocketFactory(new ServerSocketFactory() {
            @Override
            public ServerSocket create() {
                return serverSocket;
            }
        });
    }

    /**
     * The TLS server, on port 443.
     */
    public HttpServer(String host, ServerSocket serverSocket, SslEngineFactory sslEngineFactory) {
        this(host, 443, serverSocket);
        this.sslEngineFactory = sslEngineFactory;
    }

    public boolean isRunning() {
        return isAlive();
    }

    @Override
    public Response serve(IHTTPSession session) {
        return routes.process(session);
    }

    @Override
    protected ClientHandler createClientHandler(Socket socket, InputStream inputStream) {
        if (sslEngineFactory == null) {
            return super.createClientHandler(socket, inputStream);
        }
        try {
            SSLSocket sslSocket = sslEngineFactory.createSocket(socket);
            return super.createClientHandler(sslSocket, sslSocket.getInputStream());
        } catch (IOException e) {
            // The connection is dropped: its handler fails on the closed socket and cleans up.
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return super.createClientHandler(socket, inputStream);
        }
    }
}

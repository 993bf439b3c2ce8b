package com.valmelia.http;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLSocket;

/**
 * NanoHTTPD on a given server socket, which start() binds to host and port; requests go to the
 * routes.
 */
public class HttpServer extends NanoHTTPD {
    /**
     * Must be set before start(); serve() hands every request to it.
     */
    public RouteTable routes;
    private SslEngineFactory sslEngineFactory;
    /** The connections under the TLS sockets, closed first on stop. */
    private final Set<Socket> tlsConnections = Collections.synchronizedSet(new HashSet<Socket>());

    /**
     * Each connection NanoHTTPD accepts on the given socket goes through createClientHandler.
     */
    public HttpServer(String host, int port, final ServerSocket serverSocket) {
        super(host, port);
        // start() takes this socket from the factory and binds it to host and port, so it must
        // come unbound.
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

    /**
     * A TLS read blocked on its connection holds the lock that closing the TLS socket waits for, so
     * the connections underneath are closed first, which ends those reads.
     */
    @Override
    public void stop() {
        // Iterating a synchronized set needs its lock; connections added meanwhile wait for the
        // clear.
        synchronized (tlsConnections) {
            for (Socket socket : tlsConnections) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            tlsConnections.clear();
        }
        super.stop();
    }

    @Override
    public Response serve(IHTTPSession session) {
        return routes.process(session);
    }

    @Override
    protected ClientHandler createClientHandler(Socket socket, InputStream inputStream) {
        // Without a TLS factory, connections are served as accepted.
        if (sslEngineFactory == null) {
            return super.createClientHandler(socket, inputStream);
        }
        try {
            SSLSocket sslSocket = sslEngineFactory.createSocket(socket);
            // Added only once wrapped, so stop() closes just the connections that sit under TLS
            // sockets.
            tlsConnections.add(socket);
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

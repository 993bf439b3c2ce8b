/*
 * Runs the plain HTTP server on port 8080 that issues client certificates, and later a second TLS
 * server once a certificate is ready. connect builds the 8080 route table, and the identity route
 * carries the context and a SecureServerStarter. When that route has stored a chain, the starter
 * calls back into startSecureServer, which serves /echo plus the callback's routes over an engine
 * that drops DHE suites. Bluetooth states other than CONNECTED stop both servers.
 */
package com.valmelia.connection;

import android.content.Context;

import com.valmelia.http.HttpServer;
import com.valmelia.http.RouteTable;
import com.valmelia.mcs_android.BtState;
import com.valmelia.mcs_android.layer.LayerException;
import com.valmelia.server.handler.CertificateDeleteHandler;
import com.valmelia.server.handler.CertificateIdentityHandler;
import com.valmelia.server.handler.CrlHandler;
import com.valmelia.server.handler.EchoHandler;
import com.valmelia.server.handler.TimeHandler;

import java.io.IOException;
import java.net.ServerSocket;

import javax.net.ssl.SSLContext;

public class CertificateServer extends BluetoothConnectionBase {
    static final String logTag = CertificateServer.class.getSimpleName();

    private HttpServer mainServer;
    /**
     * Package-visible so SecureServerStarter can see whether it already runs; it stays null until
     * a certificate chain has been stored.
     */
    HttpServer sslServer;
    private SslContextListener sslListener;
    private CrlManager crlManager;

    public CertificateServer(Context context) {
        super(context);
        sslListener = new SecureServerStarter(this);
        crlManager = new CrlManager(context);
    }

    @Override
    public final BluetoothConnectionBase setCallback(ResponseCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public final boolean isAvailable() {
        // Only the 8080 server counts here; the TLS server may not have started yet.
        return mainServer != null && mainServer.isRunning();
    }

    @Override
    protected final void onBtStateChanged(BtState state) {
        if (stateListener != null) { stateListener.onBtStateChanged(state); }
        // A null state also fails this test, so it disconnects too.
        if (!BtState.CONNECTED.equals(state)) {
            disconnect();
        }
    }

    @Override
    protected void connect() throws LayerException, IOException {
        ServerSocket socket = serverSocketFactory.createServerSocket();
        mainServer = new HttpServer(host, 8080, socket);
        mainServer.routes = buildRoutes();
        mainServer.start();
    }

    @Override
    protected void disconnect() {
        if (mainServer != null) { mainServer.stop(); }
        if (sslServer != null) { sslServer.stop(); }
    }

    protected RouteTable buildRoutes() {
        RouteTable routeTable = new RouteTable();
        routeTable.addRoute("/echo", EchoHandler.class);
        // CertificateIdentityHandler reads these extras by position, Context at 0 and the listener
        // at 1, so their order here must stay the same.
        routeTable.addRoute("/hap/api/1.0/headunitIdentityService", CertificateIdentityHandler.class, context, sslListener);
        routeTable.addRoute("/hap/api/1.0/time", TimeHandler.class);
        routeTable.addRoute("/hap/api/1.0/crl", CrlHandler.class, crlManager);
        routeTable.addRoute("/hap/api/1.0/deleteCertificateChain", CertificateDeleteHandler.class);
        routeTable.build();
        return routeTable;
    }

    protected final void startSecureServer(SSLContext sslContext) throws IOException, LayerException {
        RouteTable routeTable = new RouteTable();
        routeTable.addRoute("/echo", EchoHandler.class);
        routeTable.build();
        // In this class only the TLS server gets the callback's routes; LocalServer adds them to
        // the 8080 table as well.
        if (callback != null) { callback.addRoutes(routeTable); }
        sslServer = new HttpServer(host, serverSocketFactory.createServerSocket(), new NonDheSslEngineFactory(sslContext));
        sslServer.routes = routeTable;
        sslServer.start();
    }
}

package com.valmelia.connection;

import static com.valmelia.stubs.HeadUnitHttp.body;
import static com.valmelia.stubs.HeadUnitHttp.request;
import static com.valmelia.stubs.HeadUnitHttp.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valmelia.hap.HapService;
import com.valmelia.hap.P;
import com.valmelia.server.handler.TimeHandler;
import com.valmelia.stubs.BackendStandIn;
import com.valmelia.stubs.HeadUnitHttp;
import com.valmelia.stubs.HeadUnitStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

@RunWith(RobolectricTestRunner.class)
public class CertificateServerTest {

    @Test
    public void headUnitGetsItsCertificateAndTheTlsServer() throws Exception {
        BackendStandIn backend = new BackendStandIn();
        String base = backend.start();
        P.setChoreoServicesUrl(base);
        P.setS(TimeHandler.KEY_CA_TIME_URL, base);
        P.setLoginInfo("mip-1", "token-1");
        // The start intent opens the head unit connection; each later startCommand uses a rising
        // start id (2, 3, 4).
        ServiceController<HapService> service = Robolectric.buildService(HapService.class,
                HapService.getStartHupConnectionIntent(RuntimeEnvironment.getApplication())).create().startCommand(0, 1);
        HeadUnitStandIn hu = HeadUnitStandIn.connectBluetooth();
        try {
            // The echo route returns the posted body unchanged, which shows the link and server
            // work before any certificate step.
            assertEquals("{\"ping\":1}", body(hu.http(8080, request("POST", "/echo", "application/json", "{\"ping\":1}"))));

            // One identity request is sent twice: first while the backend's CSR path fails, then
            // after the failures are cleared.
            String uuid = request("POST", "/hap/api/1.0/headunitIdentityService", "application/json", "{\"uuid\":\"hu-1\"}");
            backend.failPath("choreo/api/1.0/ca/csr");
            assertEquals(500, status(hu.http(8080, uuid)));
            backend.clearFailures();
            assertEquals(200, status(hu.http(8080, uuid)));
            // secure fills peer[0] with the certificate chain the server presented in the TLS
            // handshake; the one-slot array is how the helper hands it back.
            X509Certificate[][] peer = new X509Certificate[1][];
            String echo = HeadUnitHttp.secure(hu, backend.caCertificate(), peer, request("POST", "/echo", "text/plain", "tls"));
            assertEquals("tls", body(echo));
            // The leaf is issued for the uuid the head unit sent (hu-1), and the second
            // certificate in the chain is the backend's CA.
            assertEquals("CN=hu-1", peer[0][0].getSubjectX500Principal().getName());
            assertEquals(backend.caCertificate(), peer[0][1]);
            // Loading the saved key store with that password has to throw IOException; if it
            // loads, fail is reached.
            try (InputStream file = RuntimeEnvironment.getApplication().openFileInput("keystore")) {
                KeyStore.getInstance(KeyStore.getDefaultType()).load(file, "123456".toCharArray());
                fail("the key store opens with a password written in the code");
            } catch (IOException expected) {
            }
            // A body without a uuid is refused with 400.
            assertEquals(400, status(hu.http(8080, request("POST", "/hap/api/1.0/headunitIdentityService", "application/json", "{}"))));

            assertTrue(body(hu.http(8080, request("GET", "/hap/api/1.0/time?nonce=7", null, null))).startsWith("{\"time\":"));
            String crl = body(hu.http(8080, request("GET", "/hap/api/1.0/crl", null, null)));
            assertTrue(crl.contains("BEGIN X509 CRL"));
            // The cached copy answers unless the head unit asks for a fresh one.
            backend.stop();
            // The backend is stopped, so only a cached copy can give this answer; the no-cache
            // request must go to the backend and gets 500.
            assertEquals(crl, body(hu.http(8080, request("GET", "/hap/api/1.0/crl", null, null))));
            assertEquals(500, status(hu.http(8080, request("GET", "/hap/api/1.0/crl", null, null, "Cache-Control", "no-cache"))));

            String delete = request("POST", "/hap/api/1.0/deleteCertificateChain", "application/json", "{\"uuid\":\"hu-1\"}");
            // Deleting hu-1's chain empties the in-memory key store; a fresh KeyStoreManager
            // loaded from file shows the deletion also reached storage.
            assertEquals(200, status(hu.http(8080, delete)));
            assertEquals(0, ClientKeyManager.getInstance().getKeyStoreManager().getAliases().length);
            KeyStoreManager reloaded = new KeyStoreManager(RuntimeEnvironment.getApplication());
            assertTrue(reloaded.load());
            assertEquals(0, reloaded.getAliases().length);
        } finally {
            service.withIntent(HapService.getStopHupConnectionIntent(RuntimeEnvironment.getApplication())).startCommand(0, 2);
            backend.stop();
        }
        // The servers stopped with the link, so the service starts them again for the next head unit.
        service.withIntent(HapService.getStartHupConnectionIntent(RuntimeEnvironment.getApplication())).startCommand(0, 3);
        hu = HeadUnitStandIn.connectBluetooth();
        assertEquals("again", body(hu.http(8080, request("POST", "/echo", "text/plain", "again"))));
        service.withIntent(HapService.getStopHupConnectionIntent(RuntimeEnvironment.getApplication())).startCommand(0, 4);
    }
}

/*
 * Each test writes a JSON file through the /hap/api/1.0/fileIo MIP transaction, asks for it to be
 * put to an upload URL on a local BackendStandIn, and then polls three places until the expected
 * state appears: the backend's uploads, the app's files directory and the pendinguploads table.
 * setUp starts the backend, passes its base URL to P.setChoreoServicesUrl and only then creates
 * HapService. Connectivity is switched through Robolectric's ConnectivityManager shadow and a
 * CONNECTIVITY_ACTION broadcast.
 */
package com.valmelia.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.valmelia.hap.A;
import com.valmelia.hap.HapService;
import com.valmelia.hap.P;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipRequest;
import com.valmelia.notify.handler.NotificationMessageHandler;
import com.valmelia.stubs.BackendStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.concurrent.Callable;

/** Job 15: files the HMI puts are gzipped and uploaded; offline ones wait for the network. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private static final String FILE_API = "mip_services/core/api/1.0/miscellaneous/file/";
    private final BackendStandIn backend = new BackendStandIn();
    private String base;
    private HapService hap;

    @Before
    public void setUp() throws Exception {
        // A fresh server on an ephemeral port for each test, so its uploads, request log and
        // failing paths start empty.
        base = backend.start();
        P.setChoreoServicesUrl(base);
        hap = Robolectric.buildService(HapService.class).create().get(); // it retries the uploads when the network returns
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void uploadsNowOrWhenTheNetworkReturns() throws Exception {
        put("trip.json", "{\"km\":12}", "T1");
        // The backend keys each upload by the last URL segment and stores it gunzipped when the
        // request is gzip-encoded, so the stored bytes equal the original text.
        await(() -> backend.uploads().containsKey("T1"));
        assertArrayEquals("{\"km\":12}".getBytes(), backend.uploads().get("T1"));
        // The .gz copy goes away on its own after the upload, so this polls for it.
        await(() -> !file("trip.json.gz").exists());

        setOnline(false);
        put("fuel.json", "{\"l\":40}", "T2");
        // Offline, the put is expected to leave one recorded attempt and keep the .gz file for a
        // later retry.
        await(() -> pendingAttempts("fuel.json.gz") == 1);
        assertTrue(file("fuel.json.gz").exists());

        setOnline(true);
        await(() -> backend.uploads().containsKey("T2"));
        assertArrayEquals("{\"l\":40}".getBytes(), backend.uploads().get("T2"));
        // Both must hold: no pendinguploads row (read as 0) and no file.
        await(() -> pendingAttempts("fuel.json.gz") == 0 && !file("fuel.json.gz").exists());
    }

    @Test
    public void fileIsDroppedAfterItsRetries() throws Exception {
        // FILE_API has no leading slash because the backend strips it before matching prefixes;
        // every PUT under it now answers 500.
        backend.failPath(FILE_API);
        put("log.json", "[1]", "T3");
        for (int attempts = 1; attempts <= 4; attempts++) {
            // A per-iteration copy, because the lambda needs an effectively final value.
            int n = attempts;
            await(() -> pendingAttempts("log.json.gz") == n);
            UploadManager.getInstance().retryPending();
        }
        await(() -> !file("log.json.gz").exists());
        // Log entries read "METHOD path?query" with the leading slash stripped, which is why this
        // prefix matches.
        assertEquals(4, backend.requests().stream().filter(r -> r.startsWith("PUT " + FILE_API)).count());
        assertFalse(backend.uploads().containsKey("T3"));
    }

    @Test
    public void aRestartedConnectionRetriesWhenTheHeadUnitDisconnects() throws Exception {
        backend.failPath(FILE_API);
        put("log.json", "[1]", "T3");
        await(() -> pendingAttempts("log.json.gz") == 1);
        // The connection is stopped and then restarted, with start ids 1 and 2.
        hap.onStartCommand(HapService.getStopHupConnectionIntent(hap), 0, 1);
        hap.onStartCommand(HapService.getStartHupConnectionIntent(hap), 0, 2);
        A.getInstance().setPhysicalHuConState(true);
        // The head unit connects and then disconnects; the disconnect is expected to trigger a
        // second attempt.
        A.getInstance().setPhysicalHuConState(false);
        await(() -> pendingAttempts("log.json.gz") == 2);
    }

    /** The HMI writes a file and asks for it to be put to the backend (fileIo write, then put). */
    private void put(String name, String text, String id) throws Exception {
        fileIo(new JSONObject().put("action", "write").put("name", name).put("data", text));
        // The upload id becomes the last path segment, which is the key the backend stores the
        // upload under.
        fileIo(new JSONObject().put("action", "put").put("name", name).put("data", base + FILE_API + id + "?client-type=phone"));
    }

    private void fileIo(JSONObject body) {
        A.getInstance().processMipTransaction(new PendingRequest(new MipRequest(1, "POST", "/hap/api/1.0/fileIo",
                null, MessageUtils.jsonContentTypeHeaders(), body.toString().getBytes()), null, new NotificationMessageHandler()));
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) A.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        A.getContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idles the main looper so the receivers run before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File file(String name) {
        return new File(A.getContext().getFilesDir(), name);
    }

    private static int pendingAttempts(String name) {
        // IFNULL turns "no row" into 0, so a finished or dropped upload reads as 0 attempts.
        return (int) android.database.DatabaseUtils.longForQuery(A.getInstance().dbApps.database,
                "SELECT IFNULL(MAX(attempts), 0) FROM pendinguploads WHERE filename = ?", new String[] {name});
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Gives up after 500 polls of about 20 ms each, roughly 10 s plus the time spent idling.
        for (int n = 0; n < 500; n++) {
            // Runs the work posted to the main looper before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}

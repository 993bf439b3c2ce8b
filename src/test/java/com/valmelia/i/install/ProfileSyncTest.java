package com.valmelia.i.install;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.valmelia.hap.A;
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
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Job 14: a HU posts its info, the app syncs its profile and OTA components with the backend. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSyncTest {
    private final BackendStandIn backend = new BackendStandIn();
    /** What the HMI was sent, in order: the JSON inside javascript:onNotification(...). */
    private final List<JSONObject> hmi = new ArrayList<>();
    private File files;

    @Before
    public void setUp() throws Exception {
        P.setChoreoServicesUrl(backend.start());
        files = A.getContext().getFilesDir();
        // The override records instead of loading; a URL without parentheses makes substring
        // throw, which is reported as an AssertionError naming the URL.
        A.getInstance().webView = new WebView(A.getContext()) {
            @Override
            public void loadUrl(String url) {
                try {
                    hmi.add(new JSONObject(url.substring(url.indexOf('(') + 1, url.lastIndexOf(')'))));
                } catch (Exception e) {
                    throw new AssertionError(url, e);
                }
            }
        };
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void huInfoSyncsPackagesAndOtaAndDeletesWhatTheProfileDrops() throws Exception {
        JSONObject hu = new JSONObject().put("vin", "VIN0001").put("headUnitSerialNumber", "HU-7")
                .put("headUnitType", "UCONNECT").put("huFirmwareVersion", "5.0.0");
        A.getInstance().processMipTransaction(new PendingRequest(new MipRequest(1, "POST", "/hap/api/1.0/headUnitInformation",
                null, MessageUtils.jsonContentTypeHeaders(), hu.toString().getBytes()), null, new NotificationMessageHandler()));

        // Before complete, index 0 holds the start state and index 1 holds inProgress with two new
        // apps.
        JSONObject complete = awaitState("complete");
        assertEquals("start", state(0));
        JSONObject progress = data(1);
        assertEquals("inProgress", progress.getString("state"));
        assertEquals(2, progress.getJSONArray("newApps").length());
        assertEquals(2, complete.getJSONArray("availableApps").length());
        assertTrue(new File(files, "apps/weather/MANIFEST").isFile());
        assertTrue(new File(files, "www/media/index.html").isFile());
        // The ota folder holds two files, and the only firmware file is the 5.1.0 zip.
        assertEquals(2, new File(files, "ota").list().length);
        assertArrayEquals(new String[] {"FIRMWARE_5.1.0.zip"}, new File(files, "ota").list((d, n) -> n.startsWith("FIRMWARE")));
        // take blocks until the OTA event is queued for the head unit's long poll; it lists two
        // head unit components.
        JSONObject otaEvent = new JSONObject(new String(A.getInstance().qLongPolling.take().content));
        assertEquals("otaUpdated", otaEvent.getString("event"));
        assertEquals(2, otaEvent.getJSONObject("data").getJSONArray("headUnitComponent").length());

        // Clearing hmi lets awaitState match only the second sync's complete event.
        hmi.clear();
        // Once media leaves the profile, the sync removes both its apps and www folders and keeps
        // weather.
        backend.removePackage("media");
        ProfileSyncManager.startSync();
        complete = awaitState("complete");
        assertEquals(1, complete.getJSONArray("availableApps").length());
        assertFalse(new File(files, "apps/media").exists());
        assertFalse(new File(files, "www/media").exists());
        assertTrue(new File(files, "www/weather/index.html").isFile());
    }

    @Test
    public void corruptPackageFailsAfterItsRetriesAndReportsTheError() throws Exception {
        backend.corruptPackage("weather");
        // With no headUnitInformation request, the head unit is marked logically connected and its
        // info is set directly before startSync.
        A.getInstance().setLogicalHuConState();
        ProfileSyncManager.setHeadUnitInfo(A.getInstance().getGson().fromJson("{\"vin\":\"VIN0002\"}",
                com.valmelia.model.hu_info.HeadUnitInfo.class));
        ProfileSyncManager.startSync();

        // The sync still reaches complete, and the error event with code 174001 is recorded along
        // the way.
        awaitState("complete");
        assertTrue(hmi.stream().anyMatch(n -> n.optJSONObject("content") != null
                && "ERROR".equals(n.optJSONObject("content").optString("name"))
                && "174001".equals(n.optJSONObject("content").optJSONObject("data").optString("code"))));
        assertFalse(new File(files, "apps/weather").exists());
        // The weather zip is requested five times before the error is reported.
        assertEquals(5, backend.requests().stream().filter(r -> r.contains("weather_1.0.0.zip")).count());
    }

    @Test
    public void packageUrlWithNoQueryDownloads() throws Exception {
        backend.startingIndex = false;
        A.getInstance().setLogicalHuConState();
        ProfileSyncManager.setHeadUnitInfo(A.getInstance().getGson().fromJson("{\"vin\":\"VIN0003\"}",
                com.valmelia.model.hu_info.HeadUnitInfo.class));
        ProfileSyncManager.startSync();
        awaitState("complete");
        assertTrue(new File(files, "apps/weather/MANIFEST").isFile());
    }

    private String state(int i) throws Exception {
        return data(i).getString("state");
    }

    private JSONObject data(int i) throws Exception {
        // Returns content.data of the i-th notification; it throws if that notification lacks
        // either field.
        return hmi.get(i).getJSONObject("content").getJSONObject("data");
    }

    /** Runs the main looper until the HMI gets the profile event of that state. */
    private JSONObject awaitState(String state) throws Exception {
        // Up to 1000 rounds 20 ms apart (about 20 seconds). Each round scans every recorded
        // notification, so an event that arrived earlier is also found.
        for (int n = 0; n < 1000; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject o : hmi) {
                JSONObject c = o.optJSONObject("content");
                if (c != null && "profileStateChange".equals(c.optString("type"))
                        && state.equals(c.getJSONObject("data").getString("state"))) {
                    return c.getJSONObject("data");
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + state + " event in " + hmi);
    }
}

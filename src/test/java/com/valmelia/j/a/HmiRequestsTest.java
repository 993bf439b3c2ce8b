/*
 * Exercises the MIP paths the HMI calls. Each test builds a request with request, runs it through
 * exec, and reads the JSON that comes back, where code picks out the result code checked for each
 * case. State is set up through the platform (the shadowed location manager, a registered calendar
 * provider, files in app storage, preferences via P) or through a backend from TestBackend.start,
 * whose failPath makes one backend path fail. Paths that also reach the head unit or the backend
 * are checked by their effects: the long-polling queue, the requests and uploads the backend
 * recorded, or a further notification.
 */
package com.valmelia.j.a;

import static com.valmelia.j.a.Hmi.code;
import static com.valmelia.j.a.Hmi.exec;
import static com.valmelia.j.a.Hmi.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import com.valmelia.appstorage.FileStorage;
import com.valmelia.TestBackend;
import com.valmelia.hap.A;
import com.valmelia.hap.P;
import com.valmelia.net.UrlBuilder;
import com.valmelia.stubs.BackendStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.valmelia.stubs.CalendarProviderStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

/** The MIP paths the HMI calls through exec, each answered through onNotification. */
@RunWith(RobolectricTestRunner.class)
public class HmiRequestsTest {
    private static final String API = "/hap/api/1.0/";

    @Test
    public void storageSetsAndGets() throws Exception {
        assertEquals(150000, code(exec(request("POST", API + "storage", "{\"key\":\"k\",\"value\":\"v1\"}"))));
        // The GET must return the value stored by the POST, not defaultValue. The answer carries
        // back the request's requestNumber.
        JSONObject got = exec(request("GET", API + "storage", "{\"key\":\"k\",\"defaultValue\":\"-\"}"));
        assertEquals("v1", got.getJSONObject("content").getJSONObject("data").getString("value"));
        assertEquals(7, got.getInt("requestNumber"));
        // A POST that has a key but no value is refused with 172004.
        assertEquals(172004, code(exec(request("POST", API + "storage", "{\"key\":\"k\"}"))));
    }

    @Test
    public void thorState() throws Exception {
        assertEquals(150000, code(exec(request("POST", API + "thorState", "{\"state\":\"foreground\"}"))));
        // a query parameter without a value, and an encoded percent sign
        assertEquals(150000, code(exec(request("POST", API + "thorState?debug&load=100%25", "{\"state\":\"foreground\"}"))));
        // After thorState the WebView does not allow universal access from file URLs.
        assertFalse(A.getInstance().webView.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void locationFromTheLocationManager() throws Exception {
        // With no last known location, the path answers 503 with code 170000.
        JSONObject none = exec(request("GET", API + "location", null));
        assertEquals(503, none.getInt("code"));
        assertEquals(170000, code(none));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.07);
        fix.setLongitude(7.68);
        fix.setTime(System.currentTimeMillis());
        // Sets the last known fix of the GPS provider on the shadowed LocationManager, which the
        // next request reads.
        shadowOf((LocationManager) A.getContext().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        JSONObject data = exec(request("GET", API + "location", null)).getJSONObject("content").getJSONObject("data");
        assertEquals(45.07, data.getDouble("latitude"), 1e-9);
        assertEquals(7.68, data.getDouble("longitude"), 1e-9);
        // A GPS fix is reported with the provider name "handsetGps".
        assertEquals("handsetGps", data.getString("provider"));
    }

    @Test
    public void profileListsInstalledHmiApps() throws Exception {
        // An installed HMI app is a directory under appsDir that holds a MANIFEST of "KEY: value"
        // lines.
        File app = new File(FileStorage.appsDir(A.getContext()), "nav");
        app.mkdir();
        write(new File(app, "MANIFEST"), "HMI_APP_NAME: nav\nHMI_APP_DISPLAY_NAME: Navigation\nAPP_CATEGORY: maps\n");
        JSONArray apps = exec(request("GET", API + "profile", null)).getJSONObject("content").getJSONArray("data");
        assertEquals(1, apps.length());
        // appDisplayName comes from HMI_APP_DISPLAY_NAME, not from the directory name or
        // HMI_APP_NAME.
        assertEquals("Navigation", apps.getJSONObject(0).getString("appDisplayName"));
    }

    @Test
    public void headUnitEventIsQueuedForTheHeadUnit() throws Exception {
        assertEquals(150000, code(exec(request("POST", API + "headunit/event", "{\"type\":\"x\"}"))));
        // The event's content goes unchanged onto qLongPolling, where it waits for the head unit.
        assertEquals("{\"type\":\"x\"}", new String(A.getInstance().qLongPolling.poll().content));
    }

    @Test
    public void handsetProfileCarriesTheSession() throws Exception {
        P.setLoginInfo("mip-1", "token-1");
        JSONObject content = exec(request("GET", API + "handsetProfile", null)).getJSONObject("content");
        // session carries the mipId and authToken set through P.setLoginInfo.
        assertEquals("mip-1", content.getJSONObject("session").getString("mipId"));
        assertEquals("token-1", content.getJSONObject("session").getString("authToken"));
    }

    @Test
    public void profileResponseIsTheSyncedProfile() throws Exception {
        // The profile stored in the profile preference file comes back as the answer content
        // itself, not under data.
        P.setS("P.KEY_PROFILE", "{\"apps\":[\"nav\"]}", P.PREF_FILE_PROFILE);
        JSONObject content = exec(request("GET", API + "profileResponse", null)).getJSONObject("content");
        assertEquals("nav", content.getJSONArray("apps").getString(0));
    }

    @Test
    public void idcEventsAnswersWhatTheLogHoldsAndClearsIt() throws Exception {
        File log = new File(A.getContext().getFilesDir(), "DataCollection/idcevents.txt");
        log.getParentFile().mkdir();
        // The log holds one JSON object per line, each one but the last followed by a comma; both
        // must still come back as an array.
        write(log, "{\"e\":1},\n{\"e\":2}\n");
        JSONObject data = exec(request("GET", API + "idcEvents", null)).getJSONObject("content").getJSONObject("data");
        assertEquals(2, data.getJSONArray("events").getJSONObject(1).getInt("e"));
        // Reading the events deletes the log.
        assertFalse(log.exists());
    }

    @Test
    public void calendarEventsOfADayAndARange() throws Exception {
        // Registers the CalendarProviderStandIn class under the calendar authority, so the inserts
        // and queries below go to it.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        addEvent("Dentist", "2024-03-05 10:00", "2024-03-05 11:00");
        addEvent("Service", "2024-03-06 09:00", "2024-03-06 09:30");
        addEvent("Trip", "2024-03-09 08:00", "2024-03-09 18:00");
        // A single date selects only the event that starts on that day. startDate comes back as
        // local wall-clock time with no zone.
        JSONArray day = events(exec(request("POST", API + "calendar/events", "{\"date\":\"2024-03-05\"}")));
        assertEquals(1, day.length());
        assertEquals("Dentist", day.getJSONObject(0).getString("title"));
        assertEquals("2024-03-05T10:00:00", day.getJSONObject(0).getString("startDate"));
        // The range includes its end day, so the first two events match in order of start. The
        // third, three days after the first, does not match.
        JSONArray range = events(exec(request("POST", API + "calendar/events",
                "{\"startDate\":\"2024-03-05\",\"endDate\":\"2024-03-06\"}")));
        assertEquals(2, range.length());
        assertEquals("Service", range.getJSONObject(1).getString("title"));
        // A date not written as year-month-day is refused with 172004.
        assertEquals(172004, code(exec(request("POST", API + "calendar/events", "{\"date\":\"5 March\"}"))));
    }

    @Test
    public void mehaEventGoesToTheHmi() throws Exception {
        // meha/event gets no result code. exec returns the notification forwarded to the HMI, with
        // the path and content unchanged.
        JSONObject event = exec(request("POST", API + "meha/event", "{\"speed\":50}"));
        assertEquals(API + "meha/event", event.getString("path"));
        assertEquals(50, event.getJSONObject("content").getInt("speed"));
    }

    @Test
    public void clientGatewayInfoGivesTheSessionHeaders() throws Exception {
        P.setLoginInfo("mip-1", "token-1");
        JSONObject data = exec(request("GET", API + "clientGatewayInfo", null)).getJSONObject("content").getJSONObject("data");
        // url is the backend base URL, and the headers carry the session set through
        // P.setLoginInfo.
        assertEquals(UrlBuilder.getBaseUrl(), data.getString("url"));
        JSONObject headers = data.getJSONObject("headers");
        assertEquals("mip-1", headers.getString("Mip-Id"));
        assertEquals("token-1", headers.getString("Auth-Token"));
        assertFalse(headers.getString("App-Token").isEmpty());
        // Hu-Id appears only after a head unit has been connected.
        assertFalse(headers.has("Hu-Id"));
        Hmi.connectHeadUnit("HU-7");
        headers = exec(request("GET", API + "clientGatewayInfo", null)).getJSONObject("content").getJSONObject("data")
                .getJSONObject("headers");
        assertEquals("HU-7", headers.getString("Hu-Id"));
        BackendStandIn backend = TestBackend.start();
        try {
            backend.failPath("mip_services/core/api/1.0/miscellaneous/time");
            // Adds relogin:true to the request headers by string replacement, which relies on
            // request writing "headers":{ into its JSON.
            String relogin = request("GET", API + "clientGatewayInfo", null).replace("\"headers\":{", "\"headers\":{\"relogin\":true,");
            // With the backend time path failing, the relogin does not succeed and the request
            // answers 150001.
            assertEquals(150001, code(exec(relogin)));
            AssertionError none = null;
            try {
                // Hmi.notification is expected to fail with an AssertionError here. This shows
                // that no second notification follows the single answer.
                Hmi.notification();
            } catch (AssertionError e) {
                none = e;
            }
            assertNotNull("answered once", none);
        } finally {
            backend.stop();
        }
    }

    @Test
    public void triggerSyncNeedsTheHeadUnit() throws Exception {
        // Without a connected head unit, triggerSync is refused with 503 and code 170001.
        JSONObject refused = exec(request("POST", API + "triggerSync", "{}"));
        assertEquals(503, refused.getInt("code"));
        assertEquals(170001, code(refused));
        BackendStandIn backend = TestBackend.start();
        try {
            backend.failPath("mip_services/core/api/2.0/sync");
            Hmi.connectHeadUnit("HU-7");
            // The request goes through hmiAppManager directly rather than Hmi.exec, because two
            // notifications follow and are read one at a time below.
            A.getInstance().hmiAppManager.exec(request("POST", API + "triggerSync", "{}"));
            // The first notification that has a code is the answer, 150000.
            assertEquals(150000, code(Hmi.notification(o -> o.has("code"))));
            // The failing backend sync path then shows up as a sync error notification with
            // 174000.
            Hmi.notification(Hmi.syncError("174000"));
            assertTrue(backend.requests().contains("POST mip_services/core/api/2.0/sync"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void fileIoActions() throws Exception {
        assertEquals(150000, code(fileIo("create", "trip.json", "")));
        // A file that was just created counts as empty.
        assertTrue(fileIo("isEmpty", "trip.json", "").getJSONObject("content").getJSONObject("data").getBoolean("isEmpty"));
        // fileSize is the number of bytes written: {"km":1} is 8 one-byte characters.
        assertEquals(8, fileIo("write", "trip.json", "{\"km\":1}").getJSONObject("content").getJSONObject("data")
                .getLong("fileSize"));
        assertFalse(fileIo("isEmpty", "trip.json", "").getJSONObject("content").getJSONObject("data").getBoolean("isEmpty"));
        assertEquals(150000, code(fileIo("delete", "trip.json", "")));
        assertTrue(fileIo("isEmpty", "trip.json", "").getJSONObject("content").getJSONObject("data").getBoolean("isEmpty"));
        // Deleting a file that no longer exists fails with 150001. So does creating a file whose
        // name climbs out of the files directory.
        assertEquals(150001, code(fileIo("delete", "trip.json", "")));
        assertEquals(150001, code(fileIo("create", "../trip.json", "")));
        // Nothing may appear in the parent of the files directory.
        assertFalse(new File(A.getContext().getFilesDir().getParentFile(), "trip.json").exists());
        // Counts this process's open file descriptors. The twenty calls below must leave fewer
        // than ten more open, so they cannot be leaving one open per call.
        int fds = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 10; i++) {
            fileIo("write", "trip.json", "");
            fileIo("isEmpty", "trip.json", "");
        }
        assertTrue(new File("/proc/self/fd").list().length < fds + 10);
        fileIo("write", "trip.json", "{\"km\":2}");
        BackendStandIn backend = TestBackend.start();
        try {
            // put answers 150000 straight away, and the upload to the T1 URL follows later, so the
            // test waits for the backend to record it.
            assertEquals(150000, code(fileIo("put", "trip.json", UrlBuilder.getBaseUrl()
                    + "mip_services/core/api/1.0/miscellaneous/file/T1?client-type=phone")));
            Hmi.await(() -> backend.uploads().containsKey("T1"));
        } finally {
            backend.stop();
        }
        fileIo("write", "log.json", "{\"km\":3}");
        // A directory placed at the compressed file's name makes writing the .gz fail; log.json
        // must still be in place after the put.
        new File(A.getContext().getFilesDir(), "log.json.gz").mkdir(); // the compressed copy cannot be written
        fileIo("put", "log.json", UrlBuilder.getBaseUrl() + "mip_services/core/api/1.0/miscellaneous/file/T2");
        assertTrue(new File(A.getContext().getFilesDir(), "log.json").exists());
        // Content that is a JSON array instead of an object is refused with 172004.
        assertEquals(172004, code(exec(request("POST", API + "fileIo", "[1,2]"))));
    }

    private static JSONObject fileIo(String action, String name, String data) throws Exception {
        // Posts one fileIo request; for put, data holds the URL to upload to.
        return exec(request("POST", API + "fileIo", new JSONObject().put("action", action).put("name", name)
                .put("data", data).toString()));
    }

    private static JSONArray events(JSONObject answer) throws Exception {
        // Picks the events array out of a calendar answer.
        return answer.getJSONObject("content").getJSONObject("data").getJSONArray("events");
    }

    private static void addEvent(String title, String start, String end) throws Exception {
        // Times are parsed in the default time zone, so the startDate expected in the answer is
        // the same wall-clock time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        ContentValues values = new ContentValues();
        values.put(Events.TITLE, title);
        values.put(Events.DTSTART, format.parse(start).getTime());
        values.put(Events.DTEND, format.parse(end).getTime());
        values.put(Events.STATUS, Events.STATUS_CONFIRMED);
        A.getContext().getContentResolver().insert(Events.CONTENT_URI, values);
    }

    /**
     * Writes text in the platform default charset; other test classes in this package use it to
     * place fixture files.
     */
    static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes());
        out.close();
    }
}

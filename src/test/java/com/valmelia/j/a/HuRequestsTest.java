/*
 * Exercises the MIP paths the head unit calls. Each request goes in through hu, which returns the
 * queue its MipResponse arrives on, and answer takes the response from that queue. Fixtures sit in
 * the app's OTA directory or files directory. A backend from TestBackend.start records the sync
 * requests and uploads these paths set off.
 */
package com.valmelia.j.a;

import static com.valmelia.j.a.Hmi.answer;
import static com.valmelia.j.a.Hmi.code;
import static com.valmelia.j.a.Hmi.hu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.valmelia.appstorage.FileStorage;
import com.valmelia.TestBackend;
import com.valmelia.hap.A;
import com.valmelia.i.install.ProfileSyncManager;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipResponse;
import com.valmelia.stubs.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;

/** The MIP paths the head unit calls, each answered through the queue of its request. */
@RunWith(RobolectricTestRunner.class)
public class HuRequestsTest {
    private static final String API = "/hap/api/1.0/";

    @Test
    public void headUnitUpdateSendsTheFileWithThatChecksum() throws Exception {
        HmiRequestsTest.write(new File(FileStorage.otaDir(A.getContext()), "radio.bin"), "firmware");
        // The checksum selects the update file: it is the base64 of the MD5 of the file's content.
        String sum = Base64.encodeToString(MessageDigest.getInstance("MD5").digest("firmware".getBytes()), Base64.NO_WRAP);
        MipResponse file = answer(hu(API + "headUnitUpdate", "{\"checksum\":\"" + sum + "\"}"));
        assertEquals(200, file.code);
        assertEquals("application/octet-stream", file.getHeader("Content-Type"));
        assertEquals("firmware", new String(file.content));
        // A checksum that matches no OTA file gets 404.
        MipResponse missing = answer(hu(API + "headUnitUpdate", "{\"checksum\":\"AAAAAAAAAAAAAAAAAAAAAA==\"}"));
        assertEquals(404, missing.code);
        assertEquals(0, missing.sequenceNumber); // the head unit's request number
    }

    @Test
    public void headUnitUpdateCompleteClearsTheOtaCache() throws Exception {
        File ota = new File(FileStorage.otaDir(A.getContext()), "radio.bin");
        HmiRequestsTest.write(ota, "firmware");
        assertEquals(150000, code(answer(hu(API + "headUnitUpdateComplete", "{}"))));
        // The file is removed after the answer, so the test polls up to 100 times every 10 ms, one
        // second in all, for it to go.
        for (int i = 0; i < 100 && ota.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(ota.exists());
    }

    @Test
    public void headUnitInformationConnectsTheHeadUnitAndSyncs() throws Exception {
        BackendStandIn backend = TestBackend.start();
        try {
            // With the sync path failing, the sync ends in error 174000, which reaches the HMI as
            // a notification and is read below.
            backend.failPath("mip_services/core/api/2.0/sync");
            assertEquals(150000, code(answer(hu(API + "headUnitInformation",
                    "{\"headUnitSerialNumber\":\"HU-7\",\"vin\":\"VIN0001\",\"headUnitType\":\"UCONNECT\"}"))));
            Hmi.notification(Hmi.syncError("174000"));
            // The serial number from the request is kept as the head unit info, and the head unit
            // counts as connected.
            assertEquals("HU-7", ProfileSyncManager.getHeadUnitInfo().getHeadUnitSerialNumber());
            assertTrue(A.getInstance().isLogHuConnected());
            assertTrue(backend.requests().contains("POST mip_services/core/api/2.0/sync"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void fileControlStoresTheFileAndUploadsIt() throws Exception {
        BackendStandIn backend = TestBackend.start();
        try {
            // A name that climbs out of the files directory is refused with 503, and nothing is
            // written above that directory.
            MipResponse refused = answer(fileControl("../trip.log", "km=12"));
            assertEquals(503, refused.code);
            assertFalse(new File(A.getContext().getFilesDir().getParentFile(), "trip.log").exists());
            assertEquals(200, answer(fileControl("trip.log", "km=12")).code);
            // The upload happens after the answer, so the test waits until the backend holds one.
            Hmi.await(() -> backend.uploads().size() == 1);
            // The backend receives the plain text, so the gzipped body was unpacked on the phone.
            assertEquals("km=12", new String(backend.uploads().values().iterator().next()));
        } finally {
            backend.stop();
        }
    }

    /** The head unit sends a log file, gzipped, for the phone to keep and upload. */
    private static LinkedBlockingQueue<MipResponse> fileControl(String name, String text) throws Exception {
        // filename and target travel as query parameters; the gzipped file is the request body.
        Map<String, String> query = new HashMap<String, String>();
        query.put("filename", name);
        query.put("target", "logs");
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(gz);
        out.write(text.getBytes());
        out.close();
        return hu(API + "fileControl", query, MessageUtils.contentTypeHeaders("application/octet-stream"), gz.toByteArray());
    }
}

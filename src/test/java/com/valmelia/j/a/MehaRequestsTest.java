/*
 * Checks requests that the HMI and the head unit send to a bound MEHA app. The @Before step binds
 * MehaAppService to the app's HapService under Robolectric, so each test starts with a registered
 * MEHA app. Requests name their MEHA app in the App-Name header, which meha adds. The app's answer
 * comes back as the exec result or through the head unit's queue.
 */
package com.valmelia.j.a;

import static com.valmelia.j.a.Hmi.answer;
import static com.valmelia.j.a.Hmi.code;
import static com.valmelia.j.a.Hmi.exec;
import static com.valmelia.j.a.Hmi.hu;
import static com.valmelia.j.a.Hmi.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;

import com.valmelia.hap.A;
import com.valmelia.hap.HapService;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipResponse;
import com.valmelia.net.AppStartupParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import meha.app.MehaAppService;

/** The HMI's requests to a MEHA app (meha) and to drop its binding (removeBinder). */
@RunWith(RobolectricTestRunner.class)
public class MehaRequestsTest {
    private static final String API = "/hap/api/1.0/";

    @Before
    public void bindTheMehaApp() throws Exception {
        // Loads an empty app startup list before HapService is created.
        AppStartupParser.loadAppStartupInfo("{\"appStartUpInfoList\":[]}");
        HapService hap = Robolectric.buildService(HapService.class).create().get();
        // Routes the MEHA bind intent for this package to HapService's binder, so binding
        // completes inside Robolectric.
        Intent bind = new Intent(MehaAppService.ACTION).setPackage(A.getContext().getPackageName());
        shadowOf((Application) A.getContext()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(A.getContext(), HapService.class), hap.onBind(bind));
        // Makes the package manager report MehaAppService.PACKAGE for the calling UID, so calls
        // over the binder appear to come from that package.
        shadowOf(A.getContext().getPackageManager()).setPackagesForUid(Binder.getCallingUid(), MehaAppService.PACKAGE);
        MehaAppService meha = Robolectric.buildService(MehaAppService.class).create().get();
        // Running the pending main-looper tasks delivers the service connection, after which the
        // MEHA app reports itself registered.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(meha.registered);
    }

    @Test
    public void mehaRequestIsAnsweredByTheMehaApp() throws Exception {
        JSONObject answer = exec(meha("meha", "{\"ping\":1}"));
        assertEquals(200, answer.getInt("code"));
        // The MEHA app's answer keeps the request's requestNumber and returns the ping content.
        assertEquals(7, answer.getInt("requestNumber"));
        assertEquals(1, answer.getJSONObject("content").getInt("ping"));
    }

    @Test
    public void binaryContentTravelsAsBase64() throws Exception {
        // Content-Transfer-Encoding base64 marks the content as base64 text of binary data; the
        // answer keeps that form and that header.
        String binary = "{\"requestNumber\":7,\"method\":\"POST\",\"path\":\"" + API + "meha\",\"headers\":{\"App-Name\":\""
                + MehaAppService.NAME + "\",\"Content-Type\":\"application/octet-stream\",\"Content-Transfer-Encoding\":\"base64\"},\"content\":";
        JSONObject answer = exec(binary + "\"AAEC\"}");
        assertEquals("AAEC", answer.getString("content"));
        assertEquals("base64", answer.getJSONObject("headers").getString("Content-Transfer-Encoding"));
        // Content that is not valid base64 is refused with 172004.
        assertEquals(172004, code(exec(binary + "\"#not base64#\"}")));
    }

    @Test
    public void headUnitsMehaRequestIsAnsweredToTheHeadUnit() throws Exception {
        Map<String, Object> headers = MessageUtils.jsonContentTypeHeaders();
        headers.put("App-Name", MehaAppService.NAME);
        // The head unit's request names the MEHA app in App-Name as well, and the answer comes
        // back on its queue.
        MipResponse answer = answer(hu(API + "meha", new HashMap<String, String>(), headers, "{\"ping\":2}".getBytes()));
        assertEquals(2, new JSONObject(new String(answer.content)).getInt("ping"));
    }

    @Test
    public void removeBinderDropsTheMehaApp() throws Exception {
        assertEquals(150000, code(exec(meha("removeBinder", "{}"))));
        // After removeBinder, a meha request for that app fails with 173000.
        assertEquals(173000, code(exec(meha("meha", "{\"ping\":1}"))));
    }

    @Test
    public void mehaRequestsNeedAnAppName() throws Exception {
        // Without App-Name, both paths are refused with 173001.
        assertEquals(173001, code(exec(request("POST", API + "meha", "{}"))));
        assertEquals(173001, code(exec(request("POST", API + "removeBinder", "{}"))));
    }

    private static String meha(String path, String content) {
        // Puts App-Name first in the headers by string replacement, which relies on request
        // writing "headers":{ into its JSON.
        return request("POST", API + path, content).replace("\"headers\":{",
                "\"headers\":{\"App-Name\":\"" + MehaAppService.NAME + "\",");
    }
}

/*
 * Checks the bridge inside HapService between a MEHA app and the HMI. The service hands out a
 * binder only for the MEHA action, with a caller uid that maps to the MEHA package. The app then
 * registers. An HMI exec on the meha path reaches the app and its reply comes back, and an app
 * event reaches the HMI. removeBinder unregisters the app, and the binder death of a re-registered
 * app produces error 173002. hmi() polls until the last loaded URL holds a given text, so each
 * step waits for its own notification.
 */
package com.valmelia.hap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.valmelia.net.AppStartupParser;

import meha.app.MehaAppService;
import meha.bridge.client.MehaManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** Job 13: a MEHA app bound to HapService exchanges messages with the HMI, is dropped, and its death is reported. */
@RunWith(RobolectricTestRunner.class)
public class MehaBridgeTest {

    @Test
    public void mehaAppTalksWithTheHmiIsDroppedAndReportedDead() throws Exception {
        A a = A.getInstance();
        AppStartupParser.loadAppStartupInfo("{\"appStartUpInfoList\":[]}");
        // Uid 10123 is mapped to the MEHA package and set as the binder caller, so the bind looks
        // as if it comes from that package.
        shadowOf(a.getPackageManager()).setPackagesForUid(10123, MehaAppService.PACKAGE);
        ShadowBinder.setCallingUid(10123);
        HapService hap = Robolectric.buildService(HapService.class).create().get();
        // A plain intent for HapService gets no binder; the MEHA action below does.
        assertNull(hap.onBind(new Intent(a, HapService.class)));
        Intent bind = new Intent(MehaAppService.ACTION).setPackage(a.getPackageName());
        assertEquals(HapService.class.getName(), a.getPackageManager().resolveService(bind, 0).serviceInfo.name);
        // Registers HapService's binder as the result of binding with this intent, so the MEHA
        // app's bind receives it.
        shadowOf(a).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(a, HapService.class), hap.onBind(bind));
        MehaAppService meha = Robolectric.buildService(MehaAppService.class).create().get();
        // Idling the main looper completes the bind so the app can register.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(meha.registered);

        String headers = "\"headers\":{\"App-Name\":\"" + MehaAppService.NAME + "\",\"Content-Type\":\"application/json\"}";
        a.hmiAppManager.exec("{\"path\":\"/hap/api/1.0/meha\",\"method\":\"POST\",\"requestNumber\":7," + headers
                + ",\"content\":\"{\\\"ask\\\":42}\"}");
        // hmi waits for a notification that contains ask, and 42 is read back from its content.
        assertEquals(42, hmi("ask").getJSONObject("content").getInt("ask"));

        meha.sendEvent("application/json", "{\"tell\":5}".getBytes());
        JSONObject event = hmi("tell");
        assertEquals("/hap/api/1.0/meha/event", event.getString("path"));
        assertEquals(5, event.getJSONObject("content").getInt("tell"));

        a.hmiAppManager.exec("{\"path\":\"/hap/api/1.0/removeBinder\",\"method\":\"POST\",\"requestNumber\":8," + headers + "}");
        // The removeBinder answer carries request number 8 and contains 150000, and the registry
        // no longer knows the app.
        assertEquals(8, hmi("150000").getInt("requestNumber"));
        assertNull(MehaManager.getInstance().registry.lookup(MehaAppService.NAME));

        // A second MehaAppService registers anew so that its death can be reported.
        Robolectric.buildService(MehaAppService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        // binderDied is called directly on the registry entry, as it would be when the app's
        // process dies.
        MehaManager.getInstance().registry.getApp(MehaAppService.NAME).binderDied();
        assertEquals(173002, hmi("173002").getJSONObject("content").getJSONObject("error").getInt("code"));
    }

    /** The notification the HMI last got, once it holds the text. */
    private static JSONObject hmi(String text) throws InterruptedException, org.json.JSONException {
        String url = "";
        for (int n = 0; n < 250 && !url.contains(text); n++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            url = String.valueOf(shadowOf(A.getInstance().webView).getLastLoadedUrl());
        }
        return new JSONObject(url.substring(url.indexOf('(') + 1, url.lastIndexOf(')')));
    }
}

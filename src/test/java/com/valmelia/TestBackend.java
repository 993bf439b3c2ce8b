package com.valmelia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valmelia.hap.A;
import com.valmelia.hap.MetaApp;
import com.valmelia.hap.P;
import com.valmelia.net.ApiClient;
import com.valmelia.net.ApiRequest;
import com.valmelia.net.InitTask;
import com.valmelia.net.UrlBuilder;
import com.valmelia.stubs.BackendStandIn;

import java.util.List;
import java.util.concurrent.Callable;

/** Test support: the backend stand-in with the app pointed at it, and waiting on the app's background work. */
public final class TestBackend {

    public static BackendStandIn start() throws Exception {
        BackendStandIn backend = new BackendStandIn();
        P.setChoreoServicesUrl(backend.start());
        return backend;
    }

    /** The app's start-up requests (config, MEHA apps, login, FAQ url), then its app list, as StartActivity runs them. */
    public static void signInAndLoadApps() throws Exception {
        InitTask task = new InitTask();
        task.execute();
        // The task posts its end to the main looper, so the wait goes through until, which idles
        // that looper.
        until(() -> task.done);
        String url = UrlBuilder.getBaseUrl() + "account_services/api/3.0/static_content/apps/client_type/3/brand_id/10/country_code/"
                + P.getCountryId() + "/language_code/en_US";
        List<MetaApp> apps = MetaApp.parseList(new String(ApiClient.execute(new ApiRequest(UrlBuilder.toUrl(url), (String) null), null).content));
        // Each app's position in the returned list is passed as its order.
        for (int i = 0; i < apps.size(); i++)
            A.getInstance().dbApps.updateApp(apps.get(i), i);
    }

    /** Runs the main looper until the value is there (not null, not false); background tasks post their results to it. */
    public static <T> T until(Callable<T> value) throws Exception {
        // 15 s deadline; the looper is idled and the value checked every 5 ms.
        long end = System.currentTimeMillis() + 15000;
        for (T t; ; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Boolean.FALSE counts as not ready, so a Callable<Boolean> such as isFinishing can be
            // waited on.
            if ((t = value.call()) != null && !Boolean.FALSE.equals(t))
                return t;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
        }
    }
}

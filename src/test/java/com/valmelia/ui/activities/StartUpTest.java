/*
 * Builds StartActivity and the screens it leads to by hand, with a fresh BackendStandIn for each
 * test. Each intent that StartActivity records is turned into an activity, and that activity's
 * result is passed back with receiveResult, so every step of the start-up chain is driven
 * explicitly. waitFor and nextStarted pump the main looper until background work shows its effect.
 * Stored preferences in P carry over between activities within a test, which the settings and
 * repeated-start checks depend on.
 */
package com.valmelia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fcagroup.connect.R;
import com.valmelia.TestBackend;
import com.valmelia.hap.A;
import com.valmelia.hap.P;
import com.valmelia.stubs.BackendStandIn;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start-up, terms, settings and the error screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    private BackendStandIn backend;

    @Before
    public void up() throws Exception {
        backend = TestBackend.start();
    }

    @After
    public void down() {
        backend.stop();
    }

    /**
     * Checks the condition, then idles the main looper and sleeps 10 ms, and repeats for up to 20
     * s of wall-clock time before failing with "timed out".
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Waits by peeking, which leaves the intent recorded, and then takes it, so each call consumes
     * exactly one started activity.
     */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstStartAsksForTheUrlPassesTermsOnceThenListsApps() throws Exception {
        // The configured URL is saved and then cleared, so StartActivity finds none and opens
        // settings, where the saved URL is typed back in.
        String url = P.getChoreoServicesUrl();
        P.setChoreoServicesUrl("");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent settingsIntent = nextStarted(start);
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        ((EditText) settings.findViewById(R.id.et_server_url)).setText(url);
        settings.findViewById(R.id.btn_ok).performClick();
        shadowOf(start).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);

        Intent termsIntent = nextStarted(start);
        assertEquals(TermsActivity.class.getName(), termsIntent.getComponent().getClassName());

        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, termsIntent).setup().get();
        terms.findViewById(R.id.btn_accept).performClick();
        waitFor(terms::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        assertEquals(backend.termsVersion, backend.lastUser().termsAccepted);

        shadowOf(terms).clearNextStartedActivities(); // the upgrade check the terms screen starts
        shadowOf(start).receiveResult(termsIntent, Activity.RESULT_OK, null);
        assertEquals(AppsActivity.class.getName(), nextStarted(start).getComponent().getClassName());
        // All three of the backend's apps are stored locally once the list opens.
        assertEquals(3, A.getInstance().dbApps.getAllApps().size());

        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        // A second start with terms already accepted skips both settings and terms.
        assertEquals(AppsActivity.class.getName(), nextStarted(again).getComponent().getClassName());
        // the tethering url came with the first config, so a later start skips that call
        assertEquals(1, backend.requests().stream().filter(r -> r.contains("static_content/misc/")).count());
    }

    @Test
    public void offlineAndFailingStepShowTheErrorScreen() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) A.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // The real network info is kept so it can be put back, and a null active network makes the
        // device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent offline = nextStarted(Robolectric.buildActivity(StartActivity.class).setup().get());
        assertEquals(ErrorActivity.class.getName(), offline.getComponent().getClassName());
        // The offline case names its cause through EXTRA_MESSAGE.
        assertEquals(A.getContext().getString(R.string.err_0_offline), offline.getStringExtra("EXTRA_MESSAGE"));

        shadowOf(cm).setActiveNetworkInfo(network);
        // Failing only the start-up info request shows that an error at that step also reaches
        // ErrorActivity, even while online.
        backend.failPath("account_services/api/1.0/static_content/app_startup_info");
        Intent failed = nextStarted(Robolectric.buildActivity(StartActivity.class).setup().get());
        assertEquals(ErrorActivity.class.getName(), failed.getComponent().getClassName());

        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, failed).setup().get();
        assertTrue(((TextView) error.findViewById(R.id.tv_error_message)).getText().length() > 0);
        error.findViewById(R.id.btn_retry).performClick();
        // Retry finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(error).getResultCode());
    }

    @Test
    public void declineClearsTermsAndLocaleChangeClosesWith17() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        terms.findViewById(R.id.btn_decline).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(terms).getResultCode());
        // Declining writes "not_accepted" under the key "P.KEY_TERMS_URL", with "" as the fallback
        // if nothing was written.
        assertEquals("not_accepted", P.getS("P.KEY_TERMS_URL", ""));

        TermsActivity other = Robolectric.buildActivity(TermsActivity.class).setup().get();
        other.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // The broadcast reaches the activity's receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(17, shadowOf(other).getResultCode());
        assertTrue(other.isFinishing());
    }

    @Test
    public void settingsStoreTypedUrlAndCountry() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.et_server_url)).setText("http://127.0.0.1:1/");
        ((EditText) settings.findViewById(R.id.et_country_id)).setText("IT");
        settings.findViewById(R.id.btn_ok).performClick();
        assertEquals("http://127.0.0.1:1/", P.getChoreoServicesUrl());
        // Both typed values are read back through the P getters, so they were written to stored
        // preferences.
        assertEquals("IT", P.getCountryId());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // reopened, it shows the stored URL, so changing only the country keeps it
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.et_country_id)).setText("DE");
        again.findViewById(R.id.btn_ok).performClick();
        // The URL field of the reopened screen shows the stored URL, so saving writes the same URL
        // back.
        assertEquals("http://127.0.0.1:1/", P.getChoreoServicesUrl());
    }
}

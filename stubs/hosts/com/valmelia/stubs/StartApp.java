/*
 * Start command of the app on this machine (README): Robolectric stands in for the phone and does
 * Android's part. It starts the backend stand-in, launches StartActivity as the launcher does, types the
 * stand-in's URL into the Settings screen the app opens, and follows on, accepting the terms.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.valmelia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.fcagroup.connect.R;
import com.valmelia.hap.A;
import com.valmelia.hap.MetaApp;
import com.valmelia.ui.activities.SettingsActivity;
import com.valmelia.ui.activities.StartActivity;
import com.valmelia.ui.activities.TermsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        BackendStandIn backend = new BackendStandIn();
        String base = backend.start();
        System.out.println("backend stand-in at " + base);

        Activity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
        System.out.println("StartActivity launched");
        for (int i = 0; i < 10 && screen != null; i++) {
            Intent next = next(screen);
            if (next == null) break;
            String name = next.getComponent().getClassName();
            System.out.println("-> " + name + (next.hasExtra("EXTRA_MESSAGE") ? ": " + next.getStringExtra("EXTRA_MESSAGE") : ""));
            if (name.equals(SettingsActivity.class.getName())) {
                SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
                ((EditText) settings.findViewById(R.id.et_server_url)).setText(base);
                settings.findViewById(R.id.btn_ok).performClick();
                System.out.println("   services URL saved");
                // Only the result code is passed back, with null data, where Android would hand
                // the calling activity the Intent the finished activity gave to setResult.
                shadowOf(screen).receiveResult(next, shadowOf(settings).getResultCode(), null);
            } else if (name.equals(TermsActivity.class.getName())) {
                TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, next).setup().get();
                terms.findViewById(R.id.btn_accept).performClick();
                System.out.println("   terms accepted");
                while (!terms.isFinishing()) idle();
                shadowOf(screen).receiveResult(next, shadowOf(terms).getResultCode(), null);
            } else {
                screen = name.endsWith("AppsActivity") || name.endsWith("ErrorActivity") ? null : screen;
            }
        }
        for (MetaApp app : A.getInstance().dbApps.getAllApps()) System.out.println("   app: " + app.nameDisp + (app.isOn ? " (on)" : ""));
        backend.stop();
    }

    private static Intent next(Activity activity) throws InterruptedException {
        for (int i = 0; i < 2000 && shadowOf(activity).peekNextStartedActivity() == null; i++) idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }
}

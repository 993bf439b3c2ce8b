/*
 * Exercises the apps screen against a BackendStandIn with a signed-in user and loaded apps, and
 * setUp confirms that showing the screen first starts the upgrade check. Each test taps an app's
 * switch, found by its row title. It then builds each activity that gets started from its recorded
 * intent and hands results back by hand. Outcomes are checked both in the backend's recorded user
 * and in A.getInstance().dbApps. The cases are a plain switch-on, a switch-on that goes through
 * login and a web view, a missing phone app that offers the store, and icons fetched from the
 * backend.
 */
package com.valmelia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.fcagroup.connect.R;
import com.valmelia.TestBackend;
import com.valmelia.hap.A;
import com.valmelia.hap.ActConfirmGoToLogin;
import com.valmelia.hap.ActOpenAppLoginView;
import com.valmelia.hap.ActPostAppState;
import com.valmelia.hap.ActWebView;
import com.valmelia.stubs.BackendStandIn;
import com.valmelia.ui.dialogs.UpgradeDialog;
import com.valmelia.ui.fragments.HmiAppsFragment;

import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppsActivityTest {
    private BackendStandIn backend;
    private AppsActivity apps;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        TestBackend.signInAndLoadApps();
        apps = Robolectric.buildActivity(AppsActivity.class).setup().get();
        // Work posted during setup runs only when the main looper is idled, and the upgrade check
        // is started only after that.
        shadowOf(Looper.getMainLooper()).idle();
        // coming to the screen runs the upgrade check first
        assertEquals(ActCheckUpdateAvailable.class.getName(), shadowOf(apps).getNextStartedActivity().getComponent().getClassName());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Only rows that exist as child views are searched, and a name with no row fails the test with
     * an AssertionError.
     */
    private Switch row(String name) {
        ListView list = ((HmiAppsFragment) apps.getSupportFragmentManager().findFragmentById(R.id.apps_container)).getListView();
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.line1)).getText().toString().equals(name))
                return (Switch) list.getChildAt(i).findViewById(R.id.sw);
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void switchingAnAppOnPostsItsState() throws Exception {
        row("News").performClick();
        Intent post = shadowOf(apps).getNextStartedActivity();
        Activity poster = Robolectric.buildActivity(ActPostAppState.class, post).setup().get();
        TestBackend.until(poster::isFinishing);
        // The backend and the local database must both record app 1 as on once the post finishes.
        assertTrue(backend.lastUser().appStates.get(1L));
        assertTrue(A.getInstance().dbApps.getApp(1).isOn);
    }

    @Test
    public void anAppThatNeedsALoginIsSwitchedOnAfterIt() throws Exception {
        row("Music Stream").performClick();
        // Music Stream needs a login, so its tap opens a confirmation screen, whose yes handler is
        // then called directly.
        ActConfirmGoToLogin confirm = Robolectric.buildActivity(ActConfirmGoToLogin.class, shadowOf(apps).getNextStartedActivity()).setup().get();
        confirm.btnYes(null);
        Intent toLogin = shadowOf(confirm).getNextStartedActivity();
        ActOpenAppLoginView login = Robolectric.buildActivity(ActOpenAppLoginView.class, toLogin).setup().get();
        // The login screen starts the web view only after a backend answer, so the test waits for
        // that start.
        Intent toWeb = TestBackend.until(() -> shadowOf(login).getNextStartedActivity());
        ActWebView web = Robolectric.buildActivity(ActWebView.class, toWeb).setup().get();
        // the user follows the login page's link, which the web view then starts to load
        WebView wv = (WebView) web.findViewById(R.id.myWebView);
        // Fetches the page the web view last loaded and reads it whole (the \A delimiter makes the
        // stream a single token), then finds its first href.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(new Scanner(new URL(shadowOf(wv).getLastLoadedUrl()).openStream()).useDelimiter("\\A").next());
        assertTrue(link.find());
        // Requesting the link is what lets the backend record the login, and the response body is
        // not needed.
        new URL(link.group(1)).openStream().close();
        // The web view never really navigates here, so the link's page start is reported to its
        // client by hand.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, link.group(1), null);
        // Results pass back along the chain, from the web view to the login screen and from the
        // login screen to the confirmation.
        shadowOf(login).receiveResult(toWeb, shadowOf(web).getResultCode(), null);
        shadowOf(confirm).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
        assertTrue(backend.lastUser().appLogins.contains(2L));
        assertTrue(A.getInstance().dbApps.getApp(2).isOn);

        // the next start syncs the app states from the backend, and the app stays on
        backend.lastUser().termsAccepted = backend.termsVersion;
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // peekNextStartedActivity leaves the intent in place, so the next line can still take it.
        TestBackend.until(() -> shadowOf(start).peekNextStartedActivity());
        assertEquals(AppsActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(A.getInstance().dbApps.getApp(2).isOn);
    }

    @Test
    public void aMissingPhoneAppOffersTheStore() {
        // refused: the switch goes back off and nothing is posted
        row("Parking").performClick();
        // Cancelling the store offer has to reset the switch and start nothing.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(row("Parking").isChecked());
        assertNull(shadowOf(apps).getNextStartedActivity());
        row("Parking").performClick();
        UpgradeDialog dialog = (UpgradeDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second tap is accepted, and the store link opened is a market URL for the backend's
        // package.
        assertEquals("market://details?id=" + BackendStandIn.MEHA_PACKAGE, shadowOf(apps).getNextStartedActivity().getDataString());
    }

    @Test
    public void rowsShowTheAppIcons() throws Exception {
        ImageView icon = (ImageView) ((View) row("News").getParent()).findViewById(R.id.icon);
        // the image loader hands out its answers in batches, a moment after they come
        TestBackend.until(() -> {
            // Each round moves the main looper clock on 100 ms, so loader answers that are held
            // back get delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return icon.getDrawable();
        });
        // The backend keeps a list of requests as "METHOD path" strings.
        assertTrue(backend.requests().contains("GET content/icons/1.png"));
    }
}

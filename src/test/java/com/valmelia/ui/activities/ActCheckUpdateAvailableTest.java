package com.valmelia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.valmelia.TestBackend;
import com.valmelia.hap.HapService;
import com.valmelia.net.NetResponse;
import com.valmelia.stubs.BackendStandIn;
import com.valmelia.ui.dialogs.UpgradeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActCheckUpdateAvailableTest {
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Robolectric records started services on the application, and getNextStartedService takes the
     * oldest one off that record, so each call sees the next service start.
     */
    private String nextServiceAction() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction();
    }

    @Test
    public void noNewerVersionStartsTheConnectionAndTheAppsScreenGoesOnToBluetooth() throws Exception {
        AppsActivity apps = Robolectric.buildActivity(AppsActivity.class).setup().get();
        // AppsActivity starts the checker during setup, and building the checker from that same
        // intent lets its result be handed back to the apps screen.
        Intent check = shadowOf(apps).getNextStartedActivity();
        ActCheckUpdateAvailable checker = Robolectric.buildActivity(ActCheckUpdateAvailable.class, check).setup().get();
        // The checker finishes only after the backend has answered, so the test waits for that.
        TestBackend.until(checker::isFinishing);
        assertEquals(18, shadowOf(checker).getResultCode());
        assertEquals(HapService.ACTION_START_HUP_CONNECTION, nextServiceAction());
        // Handing the same result code back makes the apps screen take its next step, which is
        // asking to turn Bluetooth on.
        shadowOf(apps).receiveResult(check, 18, null);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(apps).getNextStartedActivity().getAction());
    }

    @Test
    public void aMalformedServerVersionStartsTheConnectionAndCloses() throws Exception {
        backend.latestVersion = "1.3-beta";
        ActCheckUpdateAvailable checker = Robolectric.buildActivity(ActCheckUpdateAvailable.class).setup().get();
        TestBackend.until(checker::isFinishing);
        assertEquals(HapService.ACTION_START_HUP_CONNECTION, nextServiceAction());
    }

    @Test
    public void aNotificationWithoutNotesIsNoUpgrade() throws Exception {
        ActCheckUpdateAvailable checker = Robolectric.buildActivity(ActCheckUpdateAvailable.class).get();
        // onDone is called directly on a checker that was built but never set up, so no request
        // reaches the backend and only the handling of this response is tested.
        new UpdateResponseHandler(checker).onDone(new NetResponse(200, "application/json",
                "{\"oembaVersion\":\"1.2.8\",\"localizedNotifications\":{}}".getBytes()));
        assertEquals(18, shadowOf(checker).getResultCode());
        assertTrue(checker.isFinishing());
    }

    @Test
    public void aNewerMandatoryVersionStopsTheConnectionAndOffersOnlyTheStores() throws Exception {
        backend.latestVersion = "1.3.0";
        backend.upgradeType = UpgradeType.MANDATORY.name();
        ActCheckUpdateAvailable checker = Robolectric.buildActivity(ActCheckUpdateAvailable.class).setup().get();
        // The dialog appears only after the backend answers, so the test waits until one exists.
        UpgradeDialog dialog = TestBackend.until(() -> (UpgradeDialog) ShadowDialog.getLatestDialog());
        assertEquals(HapService.ACTION_STOP_HUP_CONNECTION, nextServiceAction());
        assertFalse(shadowOf(dialog).isCancelable());
        // With the negative button gone and no cancel, the positive button is the only way out of
        // the dialog.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper, so it runs only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        Intent stores = shadowOf(checker).getNextStartedActivity();
        assertEquals(AppStoreActivity.class.getName(), stores.getComponent().getClassName());
        // The store list travels as one string extra, the form that AppStoreActivity reads.
        assertTrue(stores.getStringExtra("KEY_APP_STORES").contains("Google Play"));
        assertTrue(checker.isFinishing());
    }
}

/*
 * Hosts the app list and the app detail screens in apps_container and routes the actions on them.
 * onCreate adds HmiAppsFragment, and one shared AppsActionCallback listener is handed to it and to
 * each details fragment. showAppDetails and onAppSwitchChanged are the static entry points for
 * opening details and for reacting to an app switch. On resume, when A.wasInBackground is set,
 * ActCheckUpdateAvailable is started for a result, and result code 18 from it triggers the
 * Bluetooth enable prompt; otherwise the prompt is tried directly. languageChanged, set through
 * setLanguageChanged, restarts the flow at StartActivity on the next resume.
 */
package com.valmelia.ui.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.valmelia.hap.A;
import com.valmelia.hap.ActConfirmGoToLogin;
import com.valmelia.hap.ActPostAppState;
import com.valmelia.hap.MetaApp;
import com.valmelia.ui.dialogs.UpgradeDialog;
import com.valmelia.ui.fragments.AppDetailsFragment;
import com.valmelia.ui.fragments.HmiAppsFragment;
import com.fcagroup.connect.R;

public class AppsActivity extends android.support.v4.app.FragmentActivity {

    UpgradeDialog dialog;
    private AppsLanguageReceiver localeReceiver;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * True from onCreate until the Bluetooth prompt is shown, which limits the prompt to once per
     * activity instance.
     */
    private boolean bluetoothRequestPending;
    boolean languageChanged = false;

    /**
     * One listener instance is shared by the list fragment and every details fragment.
     */
    AppsActionCallback listener = new AppsItemActionHandler(this);

    static void showAppDetails(AppsActivity activity, MetaApp app) {
        AppDetailsFragment fragment = new AppDetailsFragment();
        fragment.app = app;
        fragment.listener = activity.listener;
        // The transaction goes on the back stack under the app's name, so Back returns to the
        // fragment that was shown before.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.apps_container, fragment).addToBackStack(app.name).commit();
    }

    static void onAppSwitchChanged(AppsActivity activity, MetaApp app, CompoundButton button) {
        // The checks run in order. An app with hasNomadic whose entry in knownMEHAs (looked up by
        // app.name) is not installed gets the install dialog before the login check is reached,
        // even if that app also needs login.
        if (button.isChecked() && app.hasNomadic && !A.isAppInstalled(A.getInstance().knownMEHAs.get(app.name))) {
            activity.dialog = new UpgradeDialog(activity, UpgradeType.THIRD_PARTY.name(),
                    activity.getResources().getString(R.string.install_app_required),
                    activity.getResources().getString(R.string.navigate_app_store), app.packageName);
            activity.dialog.setOnDismissListener(new AppsDismissListener(activity, button));
            activity.dialog.show();
        }
        else if (button.isChecked() && app.needLogin) {
            Intent intent = new Intent(activity, ActConfirmGoToLogin.class);
            intent.putExtra("DbApps.KEY_APP_ID", app.id);
            activity.startActivity(intent);
        }
        else {
            Intent intent = new Intent(activity, ActPostAppState.class);
            intent.putExtra("DbApps.KEY_APP_ID", app.id);
            intent.putExtra("DbApps.KEY_IS_ON", button.isChecked());
            activity.startActivity(intent);
        }
    }

    /**
     * Always returns true; the flag is read only in onResume.
     */
    static boolean setLanguageChanged(AppsActivity activity) {
        activity.languageChanged = true;
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hmi_apps);
        HmiAppsFragment fragment = new HmiAppsFragment();
        fragment.listener = listener;
        getSupportFragmentManager().beginTransaction().add(R.id.apps_container, fragment).commit();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        localeReceiver = new AppsLanguageReceiver(this);
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        // Arms the one-time Bluetooth prompt; requestBluetoothIfNeeded clears it.
        bluetoothRequestPending = true;
        A.wasInBackground = true;
    }// end of onCreate

    @Override
    public void onResume() {
        super.onResume();

        // After a language change the whole startup flow runs again from StartActivity and this
        // instance finishes.
        if (languageChanged) {
            Intent intent = new Intent(this, StartActivity.class);
            startActivity(intent);
            finish();
        }

        A appContext = (A) getApplication();
        if (A.wasInBackground) {
            Intent intent = new Intent(this, ActCheckUpdateAvailable.class);
            // Request code 1; onActivityResult checks only the result code, not this request code.
            startActivityForResult(intent, 1);
        }
        else {
            // Without the update check, the Bluetooth prompt is tried right away.
            requestBluetoothIfNeeded();
        }

        appContext.stopActivityTransitionTimer();
        super.onResume();
    }// end of onResume

    @Override
    protected void onDestroy() {
        unregisterReceiver(localeReceiver);
        super.onDestroy();
    }//end of onDestroy


    @Override
    public void onPause() {
        super.onPause();
        A appContext = (A) getApplication();
        appContext.startActivityTransitionTimer();
        // Any open UpgradeDialog is dismissed whenever the activity pauses.
        if (dialog != null)
            dialog.dismiss();
    }

    private void requestBluetoothIfNeeded() {
        // getDefaultAdapter returns null on devices without Bluetooth, so no prompt is shown
        // there. The flag is cleared before the prompt starts, so later resumes do not ask again.
        if (bluetoothRequestPending && bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothRequestPending = false;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ActCheckUpdateAvailable sets 18 when the check finds no newer version, gets an empty
        // notification, or has its upgrade dialog dismissed; any other result skips the Bluetooth
        // prompt.
        if (resultCode == 18) {
            requestBluetoothIfNeeded();
        }
    }
}// end of class

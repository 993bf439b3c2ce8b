/*
 * Closes ActCheckUpdateAvailable with result code 18 when its upgrade dialog is dismissed, which
 * lets AppsActivity go on to its Bluetooth prompt.
 */
package com.valmelia.ui.activities;

import android.content.DialogInterface;

final class UpdateDismissListener implements DialogInterface.OnDismissListener {

    final ActCheckUpdateAvailable activity;

    UpdateDismissListener(ActCheckUpdateAvailable activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        activity.setResult(18);
        activity.finish();
    }
}

/*
 * Decides what follows the upgrade-check response. A 2xx body is parsed with Gson into
 * OembaUpgradeNotification, and its version is compared with the local one. A newer remote version
 * shows an UpgradeDialog, and the dialog's dismissal finishes the activity through
 * UpdateDismissListener. Every other path starts the Hup connection service and finishes at once,
 * setting result 18 only when the reply parsed to null or the remote version is not newer.
 */
package com.valmelia.ui.activities;

import com.valmelia.hap.A;
import com.valmelia.hap.HapService;
import com.valmelia.hap.OembaUpgradeNotification;
import com.valmelia.hap.Version;
import com.valmelia.net.NetResponse;
import com.valmelia.net.ResponseListener;
import com.valmelia.ui.dialogs.UpgradeDialog;
import com.fcagroup.connect.R;

import java.util.Map;

final class UpdateResponseHandler implements ResponseListener {

    final ActCheckUpdateAvailable activity;

    UpdateResponseHandler(ActCheckUpdateAvailable activity) {
        this.activity = activity;
    }

    @Override
    public final void onDone(NetResponse response) {

        // The task reference is cleared first, since the request is complete whichever path
        // follows.
        activity.loadTask = null;

        OembaUpgradeNotification oembaUpdateNotification;

        if (response.code / 100 == 2) {

            // The body bytes become a String using the platform default charset before parsing.
            oembaUpdateNotification = A.getInstance().getGson().fromJson(new String(response.content), OembaUpgradeNotification.class);
            if (oembaUpdateNotification != null) {
                Version local = new Version("1.2.8");
                Version remote = new Version(oembaUpdateNotification.getOembaVersion());

                // If either version string is invalid, the activity finishes without a result, so
                // AppsActivity skips its Bluetooth prompt.
                if (!local.get().equals(Version.INVALID_VERSION) && !remote.get().equals(Version.INVALID_VERSION)) {
                    // Only the first localized note is used; without notes the note is empty.
                    Map<String, String> notes = oembaUpdateNotification.getLocalizedNotifications();
                    // keySet order depends on the map type Gson produced, so "first" means the
                    // first key in that iteration order.
                    String note = notes == null || notes.isEmpty() ? "" : notes.get(notes.keySet().toArray()[0]).toString();
                    // if local < remote
                    final int result = local.compareTo(remote);

                    // Only a compareTo result of exactly -1 shows the dialog; 0 or any other value
                    // takes the else branch and continues with result 18.
                    if (result == -1) {

                        // the dismiss listener sets the result and finishes the activity
                        activity.updateDialog = new UpgradeDialog(activity, oembaUpdateNotification.getUpgradeType(), activity.getResources().getString(R.string.oemba_update_available), note, A.getInstance().getGson().toJson(oembaUpdateNotification.getStoreCommandList()));
                        activity.updateDialog.setOnDismissListener(new UpdateDismissListener(activity));

                        // MANDATORY is matched by its enum name, so the server must send exactly
                        // that spelling. For a mandatory upgrade the dialog cannot be closed with
                        // Back or an outside touch, and the Hup connection is stopped instead of
                        // started.
                        if (oembaUpdateNotification.getUpgradeType().equals(UpgradeType.MANDATORY.name())) {
                            activity.updateDialog.setCancelable(false);
                            activity.updateDialog.setCanceledOnTouchOutside(false);
                            activity.startService(HapService.getStopHupConnectionIntent(activity));
                        }
                        else {
                            activity.startService(HapService.getStartHupConnectionIntent(activity));
                        }
                        activity.updateDialog.show();
                    }
                    else {
                        activity.startService(HapService.getStartHupConnectionIntent(activity));
                        activity.setResult(18);
                        activity.finish();
                    }

                }
                else {
                    activity.startService(HapService.getStartHupConnectionIntent(activity));
                    activity.finish();
                }
            }
            else {
                activity.startService(HapService.getStartHupConnectionIntent(activity));
                activity.setResult(18);
                activity.finish();
            }
        }
        else {
            // A failed request does not block the app: the connection starts and the activity
            // finishes without a result.
            activity.startService(HapService.getStartHupConnectionIntent(activity));
            activity.finish();
        }

    }
}

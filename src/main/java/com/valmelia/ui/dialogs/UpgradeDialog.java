package com.valmelia.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.valmelia.ui.activities.AppStoreActivity;
import com.valmelia.ui.activities.UpgradeType;

/**
 * Offers an install or an upgrade. Accepting an upgrade (OPTIONAL, MANDATORY) lists the stores of the
 * payload, the store command list as JSON, in AppStoreActivity; accepting any other type opens the
 * store page of the payload, a phone app's package. A mandatory upgrade has no cancel button.
 */
public class UpgradeDialog extends AlertDialog implements DialogInterface.OnClickListener {
    /**
     * Set only on OK; read after dismissal to learn the choice.
     */
    public boolean accepted = false;
    private final String upgradeType;
    private final String payload;

    public UpgradeDialog(Context context, String upgradeType, String title, String message, String payload) {
        super(context);
        this.upgradeType = upgradeType;
        this.payload = payload;
        setTitle(title);
        setMessage(message);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        // Compared by enum name, so upgradeType must be the exact constant name; a null type gets
        // a cancel button.
        if (!UpgradeType.MANDATORY.name().equals(upgradeType))
            setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel only closes the dialog; accepted stays false.
        if (which != BUTTON_POSITIVE)
            return;
        accepted = true;
        if (UpgradeType.MANDATORY.name().equals(upgradeType) || UpgradeType.OPTIONAL.name().equals(upgradeType))
            getContext().startActivity(new Intent(getContext(), AppStoreActivity.class).putExtra("KEY_APP_STORES", payload));
        else
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + payload)));
    }
}

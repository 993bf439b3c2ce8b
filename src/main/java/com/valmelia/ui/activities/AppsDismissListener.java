/*
 * When the dialog is dismissed, unchecks the given switch unless activity.dialog.accepted is true,
 * so a dismissal without acceptance turns the toggle back off.
 */
package com.valmelia.ui.activities;

import android.content.DialogInterface;
import android.widget.CompoundButton;

final class AppsDismissListener implements DialogInterface.OnDismissListener {
	final AppsActivity activity;
	final CompoundButton buttonView;

	AppsDismissListener(AppsActivity activity, CompoundButton buttonView) {
		this.activity = activity;
		this.buttonView = buttonView;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		if(!activity.dialog.accepted)
			buttonView.setChecked(false);
	}
}

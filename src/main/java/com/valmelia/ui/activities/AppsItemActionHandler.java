/*
 * Routes item clicks and switch changes to the static AppsActivity methods showAppDetails and
 * onAppSwitchChanged, passing along the held activity.
 */
package com.valmelia.ui.activities;

import android.widget.CompoundButton;

import com.valmelia.hap.MetaApp;

final class AppsItemActionHandler implements AppsActionCallback {
	final AppsActivity activity;

	AppsItemActionHandler(AppsActivity activity_) {
		this.activity = activity_;
	}

	@Override
	public final void onAppClick(MetaApp app) {
		AppsActivity.showAppDetails(activity, app);
	}

	@Override
	public final void onAppToggle(MetaApp app, CompoundButton buttonView) {
		AppsActivity.onAppSwitchChanged(activity, app, buttonView);
	}
}

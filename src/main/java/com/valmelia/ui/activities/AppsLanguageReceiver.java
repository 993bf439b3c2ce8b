package com.valmelia.ui.activities;

import com.valmelia.application.manager.LanguageChangedReceiver;

final class AppsLanguageReceiver extends LanguageChangedReceiver {
	final AppsActivity activity;

	AppsLanguageReceiver(AppsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onLanguageChanged() {
		// Runs the base handling first, then marks the screen so its next resume restarts from
		// StartActivity, which reloads the app list so labels follow the new language.
		super.onLanguageChanged();

		AppsActivity.setLanguageChanged(activity);
	}
}

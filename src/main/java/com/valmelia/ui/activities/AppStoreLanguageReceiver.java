/*
 * When the language changes, the app store screen just finishes, without calling the base
 * onLanguageChanged.
 */
package com.valmelia.ui.activities;

import com.valmelia.application.manager.LanguageChangedReceiver;

final class AppStoreLanguageReceiver extends LanguageChangedReceiver {
	final AppStoreActivity activity;

	AppStoreLanguageReceiver(AppStoreActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onLanguageChanged() {
		activity.finish();
	}
}

/*
 * When the language changes, the FAQ screen just finishes, without calling the base
 * onLanguageChanged.
 */
package com.valmelia.ui.activities;

import com.valmelia.application.manager.LanguageChangedReceiver;

final class FAQLanguageReceiver extends LanguageChangedReceiver {
	final FAQActivity activity;

	FAQLanguageReceiver(FAQActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onLanguageChanged() {
		activity.finish();
	}
}

/*
 * On save, reads the trimmed server URL and country ID from their fields, hands them to
 * P.setChoreoServicesUrl and P.setS, and closes the settings screen with RESULT_OK.
 */
package com.valmelia.ui.activities;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.valmelia.hap.P;

final class SettingsSaveListener implements View.OnClickListener {
	final SettingsActivity activity;
	final EditText serverUrlField, countryIdField;

	SettingsSaveListener(SettingsActivity activity_, EditText serverUrlField_, EditText countryIdField_) {
		this.activity = activity_;
		serverUrlField = serverUrlField_;
		countryIdField = countryIdField_;
	}

	@Override
	public final void onClick(View view) {
		String serverUrl = serverUrlField.getText().toString().trim();
		// empty input falls back to the preset URL at index 4
		if(serverUrl.isEmpty()) serverUrl = activity.presetUrls[4];
		// Unlike the URL, the country ID has no fallback, so an empty field is passed on as an
		// empty string.
		String countryId = countryIdField.getText().toString().trim();

		P.setChoreoServicesUrl(serverUrl);
		P.setS(P.KEY_CUR_COUNTRY_ID, countryId);

		activity.finishWithResult(Activity.RESULT_OK);
	}
}

package com.valmelia.ui.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

final class CountrySpinnerListener implements AdapterView.OnItemSelectedListener {
	final SettingsActivity activity;
	final EditText serverUrlField;

	CountrySpinnerListener(SettingsActivity activity_, EditText serverUrlField_) {
		this.activity = activity_;
		serverUrlField = serverUrlField_;
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is skipped, so choosing the first entry leaves the field unchanged; the
		// preset URL at the same position is written to the server URL field.
		if(position > 0)
			serverUrlField.setText(activity.presetUrls[position]);
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {}
}

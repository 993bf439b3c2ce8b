package com.valmelia.ui.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

final class CountrySpinnerListener implements AdapterView.OnItemSelectedListener {
	final SettingsActivity activity;
	final EditText countryField;

	CountrySpinnerListener(SettingsActivity activity_, EditText countryField_) {
		this.activity = activity_;
		countryField = countryField_;
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is skipped, so choosing the first entry leaves the field unchanged; the
		// preset URL at the same position is written to the country field.
		if(position > 0)
			countryField.setText(activity.presetUrls[position]);
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {}
}

/*
 * Lets the user set the server URL and the country id used by the startup flow; StartActivity
 * opens this screen when no services URL is stored. The URL field starts with the stored URL or a
 * preset. A spinner of presets is wired to CountrySpinnerListener with the URL field, and the OK
 * button hands both fields to SettingsSaveListener.
 */
package com.valmelia.ui.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.valmelia.hap.P;
import com.fcagroup.connect.R;

public class SettingsActivity extends ResultActivity {

	/**
	 * Index 0 is a prompt line, not a URL. Index 2 is the default shown when no URL is stored, so
	 * reordering this array changes that default.
	 */
	final String[] presetUrls = {
		"Select a URL to overwrite the default",
		"http://",
		"https://gateway.example/",
		"https://gateway-pre.example/",
		"https://gateway-dev.example/",
		"https://gateway-sit.example/",
		"https://gateway-sit-alpha.example/"
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        final EditText serverUrlET = (EditText) findViewById(R.id.et_server_url);
        final EditText countryIdET = (EditText) findViewById(R.id.et_country_id);

        final String url = P.getChoreoServicesUrl();
        if (url.length() > 0) {
            serverUrlET.setText(url);
        }
        else {
            serverUrlET.setText(presetUrls[2]);
        }

        final String countryId = P.getCountryId();
        // An empty stored country id leaves the field blank.
        if (countryId.length() > 0) {
            countryIdET.setText(countryId);
        }

        Spinner aSpinner = (Spinner) findViewById(R.id.preset_urls);
        ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, presetUrls);
        aAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        aSpinner.setAdapter(aAdapter);

        aSpinner.setOnItemSelectedListener(new CountrySpinnerListener(this, serverUrlET));

        findViewById(R.id.btn_ok).setOnClickListener(new SettingsSaveListener(this, serverUrlET, countryIdET));
	}// end of onCreate

}//end of class

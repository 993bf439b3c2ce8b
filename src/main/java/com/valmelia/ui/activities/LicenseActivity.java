/*
 * Displays the open_source_licenses string resource, parsed by Html.fromHtml so its markup becomes
 * styled text in a single TextView.
 */
package com.valmelia.ui.activities;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.fcagroup.connect.R;

public class LicenseActivity extends android.support.v4.app.FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        TextView openSourceLicense = (TextView) findViewById(R.id.tv_license);
        openSourceLicense.setText(Html.fromHtml(getResources().getString(R.string.open_source_licenses)));
    }// end of onCreate
}// end of class

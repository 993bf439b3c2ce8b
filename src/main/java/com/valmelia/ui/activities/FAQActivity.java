/*
 * Loads the FAQ from the stored FAQ URL and shows it in an expandable list. onCreate shows a
 * progress bar and hands the request to executeTask together with FAQLoadCallback. onSuccess then
 * hides the bar and builds the adapter. The screen also shows a stored user token, links to
 * LicenseActivity, and repeats the transition-timer and update-check steps used by the other
 * screens.
 */
package com.valmelia.ui.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valmelia.hap.A;
import com.valmelia.hap.P;
import com.valmelia.model.faq.FAQHolder;
import com.valmelia.net.ApiRequest;
import com.valmelia.net.UrlBuilder;
import com.valmelia.ui.adapter.FAQAdapter;
import com.fcagroup.connect.R;

import java.net.URL;

public class FAQActivity extends NetworkActivity {
	FAQAdapter adapter;
    private FAQLanguageReceiver localeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        TextView fcaIdTV = (TextView) findViewById(R.id.tv_fca_id_value);
        fcaIdTV.setText(P.getS(P.KEY_BAIDU_USER_TOKEN));
        localeReceiver = new FAQLanguageReceiver(this);
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        final View pb = findViewById(R.id.pb_faq);
		pb.setVisibility(View.VISIBLE);
        final URL url = UrlBuilder.toUrl(P.getFaqUrl());
        ApiRequest request =  new ApiRequest(url, (String) null);
        executeTask(request, new FAQLoadCallback(this));
    }// end of onCreate

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }// end of onActivityResult

    @Override
    protected final void onSuccess() {
        // The adapter is built only on the first success, so later successes leave the list as it
        // is. FAQAdapter is given a new FAQHolder rather than anything taken from the response.
        if (adapter == null) {
            findViewById(R.id.pb_faq).setVisibility(View.INVISIBLE);
            adapter = new FAQAdapter(this, new FAQHolder());
            final ExpandableListView listView = (ExpandableListView) findViewById(R.id.lv_faq);
            listView.setAdapter(adapter);
            listView.setOnGroupClickListener(new FAQActivityGroupClickListener(this));

        }
    }//end of onSuccess

    @Override
    protected void onPause() {
        super.onPause();
        A appContext = (A) getApplication();
        appContext.startActivityTransitionTimer();
    }//end of onPause

    @Override
    protected void onResume() {
        super.onResume();
        A appContext = (A) getApplication();
        // When A.wasInBackground is set, the update check runs; unlike AppsActivity it is not
        // started for a result, so its result code is ignored here.
        if (A.wasInBackground) {
            Intent intent = new Intent(this, ActCheckUpdateAvailable.class);
            startActivity(intent);
        }
        appContext.stopActivityTransitionTimer();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(localeReceiver);
        super.onDestroy();
    }//end of onDestroy

    /**
     * Takes a View so it can serve as a click handler; it opens the open-source license screen.
     */
    public void showOpenSourceLibraries(View v) {
        Intent intent = new Intent(this, LicenseActivity.class);
        startActivity(intent);
    }
}// end of class

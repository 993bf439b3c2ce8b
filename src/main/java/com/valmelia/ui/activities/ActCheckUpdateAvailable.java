/*
 * Asks the backend whether a newer app version exists and lets UpdateResponseHandler act on the
 * answer. Each onResume builds the query URL, wraps it in an ApiRequest and runs a new RequestTask
 * whose listener is that handler. The handler either shows an UpgradeDialog or sets a result and
 * finishes this activity. The application's activity transition timer is stopped on resume and
 * started again on pause.
 */
package com.valmelia.ui.activities;

import android.os.Bundle;

import com.valmelia.hap.A;
import com.valmelia.hap.P;
import com.valmelia.net.ApiRequest;
import com.valmelia.net.Header;
import com.valmelia.net.RequestTask;
import com.valmelia.net.ResponseListener;
import com.valmelia.net.UrlBuilder;
import com.valmelia.ui.dialogs.UpgradeDialog;
import com.fcagroup.connect.R;

public class ActCheckUpdateAvailable extends android.support.v4.app.FragmentActivity {

    private ApiRequest request;
    RequestTask loadTask;
    UpgradeDialog updateDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_check_update);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((A)getApplication()).stopActivityTransitionTimer();

        // The version sent here is the same literal that UpdateResponseHandler compares against
        // the server's version, so both must change together.
        String url = UrlBuilder.getBaseUrl() +
                "account_services/api/1.0/static_content/oemba_upgrade_notification?" +
                "clientType=3" +
                "&oembaVersion=1.2.8" +
                "&countryCode=" + P.getCountryId() +
                "&brandId=10" +
                "&languageCode=" + A.getContext().getString(R.string.backend_language_code);

        request = new ApiRequest(UrlBuilder.toUrl(url), null, Header.CONTENT_TYPE_JSON);
        // A new task is created on every resume, so coming back to this activity sends the query
        // again.
        loadTask = new RequestTask();
        loadTask.setListener(responseCallback);
        loadTask.execute(request);

    }// end of onResume


    @Override
    public void onPause() {
        super.onPause();
        ((A)getApplication()).startActivityTransitionTimer();
    }

    /**
     * Field initializers run during construction, so this listener exists before onResume first
     * uses it, even though it is declared last.
     */
    final private ResponseListener responseCallback = new UpdateResponseHandler(this);
}

/*
 * Shows the stored terms text and records whether the user accepts or declines. Accept posts the
 * accepted terms version through executeTask with TermsResponseHandler, which finishes with
 * RESULT_OK on a 2xx reply. Decline clears the stored terms data and finishes with
 * RESULT_CANCELED. A locale change, through TermsLanguageReceiver, clears the data and finishes
 * with result 17. setLoading shows progress and disables Accept while the post is pending, and
 * onResume starts ActCheckUpdateAvailable when A.wasInBackground is set.
 */
package com.valmelia.ui.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.valmelia.hap.A;
import com.valmelia.hap.P;
import com.valmelia.net.ApiRequest;
import com.valmelia.net.JsonRequests;
import com.valmelia.net.UrlBuilder;
import com.fcagroup.connect.R;

import java.net.URL;

public class TermsActivity extends NetworkActivity implements View.OnClickListener {

    static final String TAG = TermsActivity.class.getSimpleName();

    private Button acceptButton;
    private TermsLanguageReceiver localeReceiver;
    private View progressView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        WebView termsWebView = (WebView) findViewById(R.id.wv_terms);
        progressView = findViewById(R.id.pb);
        acceptButton = (Button) findViewById(R.id.btn_accept);

        // Read from the same file, PREF_FILE_TERMS, that it is cleared in on decline and language
        // change.
        String termsText = P.getS(P.KEY_TERMS_TXT, P.PREF_FILE_TERMS);
        // A null base URL plus an explicit HTML type and UTF-8 encoding render the stored string
        // as a page; an empty stored text shows a blank page.
        termsWebView.loadDataWithBaseURL(null, termsText, "text/html", "UTF-8", null);

        findViewById(R.id.btn_accept).setOnClickListener(this);
        findViewById(R.id.btn_decline).setOnClickListener(this);
        localeReceiver = new TermsLanguageReceiver(this);
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        // Set here before onResume tests it.
        A.wasInBackground = true;
    }// end of onCreate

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
        if (A.wasInBackground)  {
            Intent intent = new Intent(this,ActCheckUpdateAvailable.class);
            startActivity(intent);
        }
        appContext.stopActivityTransitionTimer();
    }//end of onResume()

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_accept:
                // Loading is turned on before the request is sent, so Accept cannot be pressed
                // twice while the post is pending.
                setLoading(true);
                final String content = JsonRequests.buildTermsVersion();
                final URL url = UrlBuilder.toUrl(
                    UrlBuilder.getBaseUrl() + "account_services/api/1.0/terms_and_conditions/user");
                ApiRequest request =  new ApiRequest(url, content);
                executeTask(request, new TermsResponseHandler(this));
                break;

            case R.id.btn_decline:
                // Decline marks the terms URL as "not_accepted", while a language change clears it
                // to an empty string, so code that reads KEY_TERMS_URL can tell the two cases
                // apart.
                P.setTetheringUrl("");
                P.setS(P.KEY_TERMS_URL, "not_accepted");
                P.setS(P.KEY_USER_ID, "");
                P.setS(P.KEY_TERMS_TXT, "", P.PREF_FILE_TERMS);
                setResult(RESULT_CANCELED);
                finish();
                break;

            default:
                break;
        }// end of switch
    }// end of onClick

    @Override
    protected final void onSuccess() {
        // Only clears the loading state; finishing after a successful post is done by
        // TermsResponseHandler.
        setLoading(false);
    }// end of onSuccess


    void setLoading(boolean isLoading){
        // Guards against calls made before onCreate has found the views.
        if (progressView != null && acceptButton != null) {
            progressView.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
            acceptButton.setEnabled(!isLoading);
        }
    }//end of setLoading

    @Override
    protected void onDestroy() {
        unregisterReceiver(localeReceiver);
        super.onDestroy();
    }//end of onDestroy

}// end of class

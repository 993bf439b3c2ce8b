/*
 * Loads a URL in a WebView with JavaScript and DOM storage on, mirroring load progress in the
 * window's progress bar. It finishes with RESULT_OK as soon as a started page or loaded resource
 * has a URL containing the done string. When offline it shows a message screen instead and
 * finishes without a result.
 */
package com.valmelia.hap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fcagroup.connect.R;

/*
Open a web view for a given URL.
Exit the web view when URL contains a given "done" string.
* */
public class ActWebView extends Activity {
    private static final String TAG = ActWebView.class.getSimpleName();
    public static final String KEY_URL = "ActWebView.KEY_URL";
    public static final String KEY_DONE_STR = "ActWebView.KEY_DONE_STR"; // when loaded URL
    // contains this, close WebView

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.act_web_view);
        // Offline, only a message extra is sent to ActMsgWithHdr; returning here skips all WebView
        // setup.
        if(false == A.isOnline()){
            Intent i = new Intent(ActWebView.this, ActMsgWithHdr.class);
            i.putExtra("A.KEY_MSG", getString(R.string.err_0_offline));
            startActivity(i);
            finish();   // completed without success
            return;
        }
        final WebView wv = (WebView) findViewById(R.id.myWebView);
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        Intent i = this.getIntent();
        Bundle extras = i.getExtras();
        final String url = extras.getString(KEY_URL);
        final String strDone = extras.getString(KEY_DONE_STR);
        wv.setWebChromeClient(new WebChromeClient() {
            // WebView reports progress 0 to 100 while Activity.setProgress takes 0 to 10000, so 45
            // becomes 4500.
            public void onProgressChanged(WebView view, int progress) {
                // Activities and WebViews measure progress with different scales.
                // The progress meter will automatically disappear when we reach 100%
                ActWebView.this.setProgress(progress * 100);
            }
        });
        wv.setWebViewClient(new WebViewClient() {
            // Load errors are only shown as a toast; the activity stays open on the failing page.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                A.toast(description);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // Checking resources as well as page starts catches the done string even when it
                // only appears in a sub-request. A null done string disables auto-close, leaving
                // the default result.
                if (strDone != null && url.contains(strDone))
                {
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Checked before calling super, so a matching page finishes the activity as it
                // starts loading.
                if (strDone != null && url.contains(strDone)) {
                    setResult(RESULT_OK);
                    finish();
                }
                super.onPageStarted(view, url, favicon);
            }
        });
        wv.loadUrl(url);
    }
}

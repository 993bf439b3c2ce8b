package com.valmelia.hap;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.valmelia.net.ApiRequest;
import com.valmelia.net.NetResponse;
import com.valmelia.net.UrlBuilder;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started from ActConfirmGoToLogin.
 * Requests the application login URL and
 * opens it in ActWebView.
 */
public class ActOpenAppLoginView extends AbstractActNet {
    private static final String TAG = "ActGetAppLoginUrl";
    private ApiRequest req;
    private long idApp;
    final public static int REQ_CODE_OPEN_WEBVIEW = 400;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // prepare request for url to login view
        Intent i = this.getIntent();
        Bundle extras = i.getExtras();
        // Same literal key that ActConfirmGoToLogin puts on the intent.
        idApp = extras.getLong("DbApps.KEY_APP_ID");
        URL url = UrlBuilder.toUrl(UrlBuilder.getBaseUrl() + "account_services/api/1.0/application/login-url/appId/" + idApp);
        req = new ApiRequest(url, (String) null);
        // req must be built before super.onCreate, because the base class obtains the request
        // through getReq().
        super.onCreate(savedInstanceState);
    }
    @Override
    protected ApiRequest getReq() {
        return req;
    }
    // application login URL is received
    @Override
    protected void onSuccess(NetResponse response) {
        try {
            JSONObject json = new JSONObject(new String(response.content));
            // A missing "appLoginUrl" gives an empty string, and the web view is still opened with
            // it.
            String urlLoginApp = json.optString("appLoginUrl", "");
            // clear cookies before login
            CookieManager.getInstance().removeAllCookie();
            Intent i = new Intent(this, ActWebView.class);
            i.putExtra(ActWebView.KEY_URL, urlLoginApp);
            // The web view finishes with RESULT_OK once a loaded URL contains "/main/".
            i.putExtra(ActWebView.KEY_DONE_STR, "/main/");
            startActivityForResult(i, REQ_CODE_OPEN_WEBVIEW);
        }
        catch(JSONException e){ finish(); }
    }
    // when done with web login, return result in setResult to caller
    @Override
    protected void onActivityResult(int rq, int res, Intent data) {
        if(REQ_CODE_OPEN_WEBVIEW == rq) {
            // The web view's result, OK or canceled, is passed straight back to
            // ActConfirmGoToLogin.
            setResult(res);
            finish();
        }
    }
}

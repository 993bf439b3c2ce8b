package com.valmelia.hap;

import android.content.Intent;
import android.os.Bundle;

import com.valmelia.net.ApiRequest;
import com.valmelia.net.JsonRequests;
import com.valmelia.net.NetResponse;
import com.valmelia.net.UrlBuilder;

import java.net.URL;

// post the new desired application on/off state
public class ActPostAppState extends AbstractActNet{
    private ApiRequest req;
    private long idApp;
    private boolean isOn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent i = this.getIntent();
        Bundle ex = i.getExtras();
        idApp = ex.getLong("DbApps.KEY_APP_ID");
        isOn = ex.getBoolean("DbApps.KEY_IS_ON");
        String content = JsonRequests.buildAppToggle(idApp, isOn);
        URL url = UrlBuilder.toUrl(UrlBuilder.getBaseUrl() + "account_services/api/1.0/application/app_status");
        // req must exist before super.onCreate, because the base class reads it through getReq().
        req = new ApiRequest(url, content);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected ApiRequest getReq() {
        return req;
    }

    /*
       Upon 204 from the server, on success,
       app activation state is changed in the local db.
    * */
    @Override
    protected void onSuccess(NetResponse response) {
        // Only a 204 changes local state; any other success code leaves the db as it was and just
        // closes.
        if(204 == response.code) {
            A.getInstance().dbApps.setAppOn(idApp, isOn);
            // resync with web account
            UtilHu.sendProfileSync();
        }
        finish();   // done
    }
}

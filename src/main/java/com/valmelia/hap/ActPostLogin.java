/*
 * Runs a login ApiRequest taken from the intent extra "NetReq.KEY_REQ" through AbstractActNet via
 * getReq. On success it saves the user info, starts HapService and returns RESULT_OK.
 */
package com.valmelia.hap;

import android.content.Intent;
import android.os.Bundle;

import com.valmelia.net.ApiClient;
import com.valmelia.net.ApiRequest;
import com.valmelia.net.NetResponse;

import org.json.JSONException;

public class ActPostLogin extends AbstractActNet{
    private static final String TAG = ActPostLogin.class.getSimpleName();
    private ApiRequest req;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Failure is the default result, so any exit before onSuccess completes reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        Intent i = this.getIntent();
        Bundle ex = i.getExtras();
        req = ex.getParcelable("NetReq.KEY_REQ");
        // req is assigned before super.onCreate so it is ready if the base class reads getReq()
        // there.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected ApiRequest getReq() {
        return req;
    }

    @Override
    // store the login result from the response
    protected void onSuccess(NetResponse response) {
        try {
            ApiClient.saveUserInfo(response);
            setResult(RESULT_OK);
            startService( new Intent(this, HapService.class));
        }
        catch(JSONException e){}
        finish();
    }
}

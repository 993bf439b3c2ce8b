package com.valmelia.hap;

import android.os.Bundle;

import com.valmelia.net.ApiRequest;
import com.valmelia.net.NetResponse;
import com.valmelia.net.ResponseListener;
import com.valmelia.ui.activities.NetworkActivity;

/**
 * A screen that sends one request, getReq(), when created, and again when its error screen is closed
 * with OK; a response with a success code goes to onSuccess(NetResponse).
 */
public abstract class AbstractActNet extends NetworkActivity implements ResponseListener {

    protected abstract ApiRequest getReq();

    protected abstract void onSuccess(NetResponse response);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs the no-argument onSuccess, which sends getReq(). getReq() therefore runs
        // inside super.onCreate, before any subclass code that follows its super call.
        onSuccess();
    }

    @Override
    protected void onSuccess() {
        executeTask(getReq(), this);
    }

    @Override
    public void onDone(NetResponse response) {
        // A response whose code checkResponse refuses never reaches onSuccess(NetResponse).
        if (checkResponse(response.code))
            onSuccess(response);
    }
}

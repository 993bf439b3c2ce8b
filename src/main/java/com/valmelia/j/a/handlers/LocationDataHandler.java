/*
 * Answers with the app registry serialized to JSON, placed under data with error code 150000 in a
 * 200 reply sent through hmiAppManager. A fallback reply carrying 150001 is built first, so a
 * JSONException during building still leaves an answer to send.
 */
package com.valmelia.j.a.handlers;

import android.os.Handler;
import android.os.Message;

import com.valmelia.appstorage.AppRegistry;
import com.valmelia.hap.A;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.messaging.ResponseCodes;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Handler} for processing location data requests.
 * 
 */
public class LocationDataHandler extends Handler {

    /** Tag used for logging. */
    private static final String TAG = LocationDataHandler.class.getSimpleName();

    @Override
    public void handleMessage(Message msg) {

        final PendingRequest message = (PendingRequest) msg.obj;

        // Build the JSON location data response

        MipResponse mipMessage =
                new MipResponse(message.request.requestNumber, 200, ResponseCodes.OK_REASON,
                        MessageUtils.jsonContentTypeHeaders(), null,
                        MessageUtils.errorBody(150001));

        try {
            // The registry is created from the app context anew for each request.
            AppRegistry registry = AppRegistry.create(A.getContext());
            JSONArray data = registry.toJson();

            JSONObject json = new JSONObject();
            json.put("data", data);
            MessageUtils.addError(json, 150000);

            mipMessage =
                    new MipResponse(message.request.requestNumber, 200, ResponseCodes.OK_REASON,
                            MessageUtils.jsonContentTypeHeaders(), null, json.toString().getBytes());
        } catch (JSONException e) {
            // the 150001 answer made above is sent
        }

        // Exactly one notification is sent, either the registry reply or the fallback.
        A.getInstance().hmiAppManager.sendNotification(mipMessage.toJson());
    }

}

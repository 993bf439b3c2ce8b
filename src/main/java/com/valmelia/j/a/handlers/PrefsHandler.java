/*
 * Answers a queued request by passing the JSON body's "key" to P.setS or P.getS, then sends the
 * reply to hmiAppManager as a JSON notification. POST passes "value" along with the key. GET
 * passes "defaultValue" and returns the result under data.value. Any other method gets a 405 with
 * error code 172001. For POST and GET the HTTP status stays 200, and the outcome travels in the
 * body's error code: 150000 on success, 172004 on failure.
 */
package com.valmelia.j.a.handlers;

import android.os.Handler;
import android.os.Message;

import com.valmelia.hap.A;
import com.valmelia.hap.P;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.messaging.ResponseCodes;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefsHandler extends Handler {
    @SuppressWarnings("unused")
    private static final String TAG = PrefsHandler.class.getSimpleName();

    @Override
    public void handleMessage(Message inputMessage) {
        PendingRequest request = (PendingRequest) inputMessage.obj;

        JSONObject params = request.request.getJsonContent();

        // Starts as the 405 reply, so any method other than POST or GET falls through to it
        // unchanged.
        MipResponse response = new MipResponse(request.request.requestNumber, 405, ResponseCodes.METHOD_NOT_ALLOWED_REASON, MessageUtils.jsonContentTypeHeaders(), null,
                MessageUtils.errorBody(172001));

        if (request.request.method.equalsIgnoreCase("POST")) {
            int responseCode = (saveValue(params) ? 150000 : 172004);
            response = new MipResponse(request.request.requestNumber, 200, ResponseCodes.OK_REASON, MessageUtils.jsonContentTypeHeaders(), null,
                    MessageUtils.errorBody(responseCode));
        } else if (request.request.method.equalsIgnoreCase("GET")) {
            // Both "key" and "defaultValue" must be present. If either is missing, loadValue
            // returns null and the reply carries 172004.
            String value = loadValue(params);
            JSONObject object = new JSONObject();
            if (value != null) {
                JSONObject data = new JSONObject();
                try {
                    data.put("value", value);
                    object.put("data", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                MessageUtils.addError(object, 150000);
            } else {
                MessageUtils.addError(object, 172004);
            }


            response = new MipResponse(request.request.requestNumber, 200, ResponseCodes.OK_REASON, MessageUtils.jsonContentTypeHeaders(), null, object.toString().getBytes());
        }
        A.getInstance().hmiAppManager.sendNotification(response.toJson());
    }

    /**
     * True only when both "key" and "value" could be read from the input and handed to P.setS.
     */
    private static boolean saveValue(JSONObject input) {
        boolean success = false;
        try {
            P.setS(input.getString("key"), input.getString("value"));
            success = true;
        } catch (JSONException e) {
            // Fall-through to false.
        }

        return success;
    }

    private static String loadValue(JSONObject input) {
        String value = null;
        try {
            value = P.getS(input.getString("key"), input.getString("defaultValue"));
        } catch (JSONException e) {
            // Fall-through to null.
        }

        return value;
    }
}

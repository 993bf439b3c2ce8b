/*
 * Returns all logged events and then empties the log. The entries from EventLog.readAll are
 * wrapped as data.events with error code 150000 in a 200 reply sent through hmiAppManager. The log
 * is cleared only after that reply is built, so when a JSONException stops the building, a 150001
 * error is sent and the events are kept for a later request.
 */
package com.valmelia.j.a.handlers;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.valmelia.log.EventLog;
import com.valmelia.hap.A;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.messaging.ResponseCodes;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Handler} for processing IDC data requests.
 * 
 */
public class IdcDataHandler extends Handler {

    /** Tag used for logging. */
    private static final String TAG = IdcDataHandler.class.getSimpleName();

    /**
     * Context used both to read and to clear the event log.
     */
    private Context context;

    public IdcDataHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {

        final PendingRequest message = (PendingRequest) msg.obj;

        // Build the JSON IDC data response

        MipResponse mipMessage;

        try {
            JSONObject events = new JSONObject();
            events.put("events", new JSONArray(EventLog.readAll(context)));

            JSONObject json = new JSONObject();
            json.put("data", events);
            MessageUtils.addError(json, 150000);

            mipMessage =
                    new MipResponse(message.request.requestNumber, 200, ResponseCodes.OK_REASON,
                            MessageUtils.jsonContentTypeHeaders(), null, json.toString().getBytes());

            // Clearing comes last inside the try, so any JSONException raised while building skips
            // it.
            EventLog.clear(context);
        } catch (JSONException e) {
            mipMessage =
                    MipResponse.error(message.request.requestNumber, 150001);
        }

        A.getInstance().hmiAppManager.sendNotification(mipMessage.toJson());
    }

}

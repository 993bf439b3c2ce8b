/*
 * Acknowledges every request in the same way, whatever the request holds. It sends a 200 reply
 * with error code 150000, numbered with the request's requestNumber, to hmiAppManager as a JSON
 * notification.
 */
package com.valmelia.j.a.handlers;

import android.os.Handler;
import android.os.Message;

import com.valmelia.hap.A;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.messaging.ResponseCodes;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipResponse;

public class ThorStateHandler extends Handler {
    @SuppressWarnings("unused")
    private static final String TAG = ThorStateHandler.class.getSimpleName();

    @Override
    public void handleMessage(Message inputMessage) {
        PendingRequest request = (PendingRequest) inputMessage.obj;

        request.request.toString();

        MipResponse response = new MipResponse(request.request.requestNumber, 200, ResponseCodes.OK_REASON, MessageUtils.jsonContentTypeHeaders(), null,
                MessageUtils.errorBody(150000));

        A.getInstance().hmiAppManager.sendNotification(response.toJson());
    }
}

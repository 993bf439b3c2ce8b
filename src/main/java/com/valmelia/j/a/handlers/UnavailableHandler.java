/*
 * Handles a request by registering it in pendingTransactionMap, passing a 503 reply with error
 * code 170000 to processMipResponse under the timeout handler's name, and forwarding the original
 * request to hmiAppManager as a notification.
 */
package com.valmelia.j.a.handlers;

import android.os.Handler;
import android.os.Message;

import com.valmelia.hap.A;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.messaging.RequestDispatcher;
import com.valmelia.messaging.ResponseCodes;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipResponse;

public class UnavailableHandler extends Handler {
    private static final String TAG = UnavailableHandler.class.getSimpleName();

    @Override
    public void handleMessage(Message inputMessage) {
        PendingRequest request = (PendingRequest) inputMessage.obj;
        request.request.toString();
        // The request is registered before the reply is scheduled, so the entry exists when that
        // reply is processed.
        A.getInstance().pendingTransactionMap.add(request);

        // Uses the request's sequenceNumber, the value the response handlers pass to
        // pendingTransactionMap.remove. Only the first reply to remove the entry is delivered.
        MipResponse response = new MipResponse(request.request.sequenceNumber, 503, ResponseCodes.SERVICE_UNAVAILABLE_REASON, MessageUtils.jsonContentTypeHeaders(), null,
                MessageUtils.errorBody(170000));

        A.getInstance().processMipResponse(RequestDispatcher.timeoutHandlerName, response, 10000L);
        A.getInstance().hmiAppManager.sendNotification(request.request.toJson());
    }
}

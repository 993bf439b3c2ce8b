/*
 * Forwards a long poll request: its content and Content-Type are wrapped in a LongPollRequest
 * tagged "hap" and put on A's qLongPolling queue. A 200 carrying 150000 is then sent as a
 * notification through hmiAppManager.
 */
package com.valmelia.j.a.handlers;

import android.os.Handler;
import android.os.Message;

import com.valmelia.application.manager.LongPollRequest;
import com.valmelia.hap.A;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.messaging.ResponseCodes;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipResponse;

/**
 * {@link Handler} for processing long poll requests.
 * 
 */
public class LongPollHandler extends Handler {

    /** Tag used for logging. */
    private static final String TAG = LongPollHandler.class.getSimpleName();

    @Override
    public void handleMessage(Message msg) {
        final PendingRequest message = (PendingRequest) msg.obj;

        message.request.toString();

        LongPollRequest longPollReq =
                new LongPollRequest("hap", message.request.content, message.request
                        .getHeader("Content-Type"));

        // put blocks while the queue is full; if the thread is interrupted, the request is not
        // queued but the 200 is still sent.
        try {
            A.getInstance().qLongPolling.put(longPollReq);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        MipResponse mipMessage =
                new MipResponse(message.request.requestNumber, 200, ResponseCodes.OK_REASON,
                        MessageUtils.jsonContentTypeHeaders(), null,
                        MessageUtils.errorBody(150000));
        A.getInstance().hmiAppManager.sendNotification(mipMessage.toJson());
    }

}

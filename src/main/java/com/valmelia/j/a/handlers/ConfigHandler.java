/*
 * Answers a configuration request by serializing a freshly created application session, built from
 * the app context, to JSON and sending it as the body of a 200 reply. The reply goes out as a
 * notification through hmiAppManager rather than through the request's session or a response
 * queue.
 */
package com.valmelia.j.a.handlers;

import android.os.Handler;
import android.os.Message;

import com.valmelia.application.manager.ApplicationSessionFactory;
import com.valmelia.hap.A;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.messaging.ResponseCodes;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipResponse;

/**
 * {@link Handler} for processing configuration requests.
 * 
 */
public class ConfigHandler extends Handler {

    /** Tag used for logging. */
    private static final String TAG = ConfigHandler.class.getSimpleName();

    @Override
    public void handleMessage(Message msg) {
        final PendingRequest message = (PendingRequest) msg.obj;

        message.request.toString();

        // A new session is created on each request, so the body reflects the state at the moment
        // of the call.
        MipResponse mipMessage =
                new MipResponse(message.request.requestNumber, 200, ResponseCodes.OK_REASON,
                        MessageUtils.jsonContentTypeHeaders(), null,
                        ApplicationSessionFactory.createSession(A.getContext()).toJson().toString()
                                .getBytes());
        A.getInstance().hmiAppManager.sendNotification(mipMessage.toJson());
    }

}

/*
 * Answers a cancel request from the mobile by removing the named app's entry from the MehaManager
 * registry. The request arrives as a PendingRequest in the Message's obj, and its App-Name header
 * picks the app. Both outcomes, the missing-header error and the OK, are answered through the
 * request's own session rather than through a response queue.
 */
package com.valmelia.j.a.handlers;

import android.os.Handler;
import android.os.Message;

import com.valmelia.messaging.PendingRequest;
import com.valmelia.messaging.ResponseCodes;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipResponse;

import java.util.Map;

import meha.bridge.client.MehaApp;
import meha.bridge.client.MehaManager;

/**
 * {@link Handler} for processing request cancellations from the mobile.
 * 
 */
public class CancelRequestHandler extends Handler {

    /** Tag used for logging. */
    private static final String TAG = CancelRequestHandler.class.getSimpleName();

    @Override
    public void handleMessage(Message msg) {

        // msg.obj must hold a PendingRequest; any other type fails the cast with a
        // ClassCastException.
        final PendingRequest message = (PendingRequest) msg.obj;

        message.request.toString();

        String appName = message.request.getHeader("App-Name");

        // Without an App-Name there is nothing to cancel, so a 503 with error code 173001 goes
        // back and the method stops.
        if (appName == null) {
            Map<String, Object> headers = MessageUtils.jsonContentTypeHeaders();
            MipResponse mipMessage =
                    new MipResponse(message.request.requestNumber, 503,
                            ResponseCodes.SERVICE_UNAVAILABLE_REASON, headers, null,
                            MessageUtils.errorBody(173001));
            message.session.handle(mipMessage);

            return;
        }

        // The OK reply is built before the lookup because it is sent whether or not an app is
        // found.
        MipResponse mipMessage = MipResponse.ok(message.request.requestNumber);

        MehaManager mehaManager = MehaManager.getInstance();

        MehaApp mehaApp = mehaManager.getApp(mehaManager.registry.lookup(appName));

        // The registry entry is removed only when the app is known and has a binder; in every
        // other case the request still gets the OK.
        if (mehaApp != null && mehaApp.binder != null) {
            mehaManager.registry.remove(mehaApp.key);
        }

        message.session.handle(mipMessage);
    }

}

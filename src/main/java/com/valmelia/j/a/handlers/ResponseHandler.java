package com.valmelia.j.a.handlers;

import android.os.Handler;
import android.os.Message;

import com.valmelia.hap.A;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.mip.message.MipRequest;

/**
 * {@link Handler} for processing incoming responses from the mobile.
 * 
 */
public class ResponseHandler extends Handler {

    /** Tag used for logging. */
    private static final String TAG = ResponseHandler.class.getSimpleName();

    /**
     * A response from the mobile arrives in the request field and is forwarded unchanged as a
     * notification.
     */
    @Override
    public void handleMessage(Message msg) {

        final PendingRequest message = (PendingRequest) msg.obj;

        MipRequest response = message.request;

        response.toString();

        // Send the response
        A.getInstance().hmiAppManager.sendNotification(response.toJson());
    }

}

/*
 * Answers a logical head unit connection request. When A reports the logical head unit connected,
 * a profile sync starts and an OK goes back; otherwise the reply is a 503 with error code 170001
 * and no sync is started. Either reply is sent through the request's own session.
 */
package com.valmelia.j.a.handlers;

import android.os.Handler;
import android.os.Message;

import com.valmelia.i.install.ProfileSyncManager;
import com.valmelia.hap.A;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.messaging.ResponseCodes;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipResponse;

/**
 * {@link Handler} for processing logical head unit connection requests.
 * 
 */
public class LogHuHandler extends Handler {

    /** Tag used for logging. */
    private static final String TAG = LogHuHandler.class.getSimpleName();

    @Override
    public void handleMessage(Message msg) {
        final PendingRequest message = (PendingRequest) msg.obj;

        MipResponse mipMessage;

        if (A.getInstance().isLogHuConnected()) {
            // The sync is started before the OK is built and sent.
            ProfileSyncManager.startSync();

            mipMessage = MipResponse.ok(message.request.requestNumber);
        } else {
            mipMessage =
                    new MipResponse(message.request.requestNumber, 503,
                            ResponseCodes.SERVICE_UNAVAILABLE_REASON,
                            MessageUtils.jsonContentTypeHeaders(), null,
                            MessageUtils.errorBody(170001));
        }

        message.session.handle(mipMessage);
    }

}

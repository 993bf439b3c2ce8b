/*
 * Returns the stored profile string, read with P.getS, as the body of a 200 reply with a JSON
 * content type, sent through hmiAppManager.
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

/**
 * {@link Handler} for processing profile requests.
 * 
 */
public class ProfileHandler extends Handler {

    /** Tag used for logging. */
    private static final String TAG = ProfileHandler.class.getSimpleName();

    @Override
    public void handleMessage(Message msg) {

        final PendingRequest message = (PendingRequest) msg.obj;

        message.request.toString();

        // Return the current profile
        String profile = P.getS(P.KEY_PROFILE, P.PREF_FILE_PROFILE);
        // profile must be non-null; the body is its bytes in the platform's default charset.
        MipResponse mipMessage =
                new MipResponse(message.request.requestNumber, 200, ResponseCodes.OK_REASON,
                        MessageUtils.jsonContentTypeHeaders(), null, profile.getBytes());
        A.getInstance().hmiAppManager.sendNotification(mipMessage.toJson());
    }

}

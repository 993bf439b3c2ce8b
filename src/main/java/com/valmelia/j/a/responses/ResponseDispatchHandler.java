/*
 * Delivers a response to a pending request's session instead of to a queue. The request is removed
 * by the response's sequenceNumber, and a new response built from the request's requestNumber is
 * passed to request.session.handle. A response with no pending entry is ignored.
 */
package com.valmelia.j.a.responses;

import android.os.Handler;
import android.os.Message;

import com.valmelia.hap.A;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.mip.message.MipResponse;

public class ResponseDispatchHandler extends Handler {
    private static final String TAG = ResponseDispatchHandler.class.getSimpleName();

    @Override
    public void handleMessage(Message inputMessage) {
        MipResponse mipResponse = (MipResponse) inputMessage.obj;

        if (null != mipResponse) {
            mipResponse.toString();

            PendingRequest request = A.getInstance().pendingTransactionMap.remove(mipResponse.sequenceNumber);

            if (null != request) {
                // Only the Content-Type header and the content carry over; the incoming status,
                // phrase and other headers are not passed to withContent.
                MipResponse response = MipResponse.withContent(request.request.requestNumber, mipResponse.getHeader("Content-Type"),
                        mipResponse.content);

                request.session.handle(response);
            }
        }
    }
}

/*
 * Delivers a response to the waiting queue that appContext.respQ holds under the matching
 * request's sequenceNumber, after removing that request from pendingTransactionMap. If another
 * handler already removed the entry, remove returns null and the response is dropped. As a result,
 * each pending request gets at most one reply through this path.
 */
package com.valmelia.j.a.responses;

import android.os.Handler;
import android.os.Message;

import com.valmelia.hap.A;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.mip.message.MipResponse;

import java.util.concurrent.LinkedBlockingQueue;

public class TimeoutHandler extends Handler {
    private static final String TAG = TimeoutHandler.class.getSimpleName();

    @Override
    public void handleMessage(Message inputMessage) {
        MipResponse response = (MipResponse) inputMessage.obj;

        if (null != response) {
            A appContext = A.getInstance();
            PendingRequest request = appContext.pendingTransactionMap.remove(response.sequenceNumber);

            if (null != request) {
                request.request.toString();

                // Unlike ResponseBuilderHandler, this takes the queue from respQ, not from
                // request.queue. If no queue is registered under that number, the response is
                // dropped.
                LinkedBlockingQueue<MipResponse> queue = appContext.respQ.get(request.request.sequenceNumber);

                if (null != queue) {
                    try {
                        queue.put(response);
                    } catch (InterruptedException e) {
                        // the response is dropped
                    }
                }
            }
        }
    }
}

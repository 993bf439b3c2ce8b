/*
 * Handles a request to clear cached files. It first puts a 200 reply carrying error code 150000 on
 * the response queue kept for the request's sequence number, then deletes the files in the OTA
 * directory. Because the reply is queued first, the result of the deletion never changes what is
 * answered.
 */
package com.valmelia.j.a.handlers;

import android.os.Handler;
import android.os.Message;

import com.valmelia.appstorage.FileStorage;
import com.valmelia.hap.A;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.messaging.ResponseCodes;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipResponse;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * {@link Handler} for processing a request to clear the HAP cache.
 * 
 */
public class ClearCacheHandler extends Handler {

    /** Tag used for logging. */
    private static final String TAG = ClearCacheHandler.class.getSimpleName();

    /**
     * Deletes all files in the OTA directory.
     */
    private static void clearCache() {
        // listFiles returns null when the directory does not exist or cannot be read, and the null
        // check treats that as nothing to delete.
        File dir = FileStorage.otaDir(A.getContext());
        File[] files = dir.listFiles();
        if (files != null) {
            // Only the top-level entries are deleted, and the boolean each delete returns is
            // ignored, so an entry that cannot be removed is skipped silently.
            for (File file : files) {
                file.delete();
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        final PendingRequest message = (PendingRequest) msg.obj;

        message.request.toString();

        MipResponse mipMessage =
                new MipResponse(message.request.requestNumber, 200, ResponseCodes.OK_REASON,
                        MessageUtils.jsonContentTypeHeaders(), null,
                        MessageUtils.errorBody(150000));

        // respQ maps sequence numbers to waiting queues; with no queue for this number the reply
        // is not sent, and put blocks until the queue has room.
        LinkedBlockingQueue<MipResponse> q = A.getInstance().respQ.get(
                message.request.sequenceNumber);
        if (q != null) {
            try {
                q.put(mipMessage);
            } catch (InterruptedException e) {
                // the response is dropped
            }
        }

        clearCache();
    }

}

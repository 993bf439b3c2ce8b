/*
 * Serves a file download from the mobile. The JSON body's "checksum" value selects a locally
 * stored file by digest, and the file's bytes become the body of an octet-stream 200 reply.
 * Non-JSON content, a missing or unreadable checksum, or no matching file gives a 404 with error
 * code 172002, and a read failure gives a 503 with 150001. Whichever reply is chosen is put on the
 * response queue for the request's sequence number.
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * {@link Handler} for processing incoming file download requests from the
 * mobile.
 * 
 */
public class FileDownloadHandler extends Handler {

    /** Tag used for logging. */
    private static final String TAG = FileDownloadHandler.class.getSimpleName();

    @Override
    public void handleMessage(Message msg) {

        final PendingRequest message = (PendingRequest) msg.obj;

        message.request.toString();

        // Get the digest ID from the body of the message
        String digest = null;
        File file = null;

        // Non-JSON bodies skip the lookup entirely, leaving file null, which leads to the 404
        // branch.
        if (message.request.isJsonContent()) {
            try {
                String bodyOfMessage = new String(message.request.content);
                JSONObject json = new JSONObject(bodyOfMessage);
                // On a parse failure or a missing key, digest stays null and findByDigest is still
                // called with that null.
                digest = json.getString("checksum");
            } catch (Exception e) {
                // Drop through to below
            }

            // Retrieve the file from local storage if it exists
            file = FileStorage.findByDigest(digest);
        }

        MipResponse mipMessage;
        if (file != null) {
            try {
                // The whole file is read into one in-memory array sized from its length, cast to
                // int.
                int size = (int) file.length();
                byte[] bytes = new byte[size];
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                buf.read(bytes, 0, bytes.length);
                buf.close();

                // A case-insensitive map lets later header lookups match whatever the letter case;
                // Content-Length carries the file's length as a long.
                Map<String, Object> headers = new org.apache.commons.collections4.map.CaseInsensitiveMap<String, Object>();
                headers.put("Content-Type", "application/octet-stream");
                headers.put("Content-Length", file.length());

                mipMessage =
                        new MipResponse(message.request.requestNumber, 200, ResponseCodes.OK_REASON,
                                headers, null, bytes);
            } catch (IOException e) {
                mipMessage =
                        new MipResponse(message.request.requestNumber, 503,
                                ResponseCodes.SERVICE_UNAVAILABLE_REASON,
                                MessageUtils.jsonContentTypeHeaders(), null,
                                MessageUtils.errorBody(150001));
            }
        } else {
            mipMessage =
                    new MipResponse(message.request.requestNumber, 404, ResponseCodes.NOT_FOUND_REASON,
                            MessageUtils.jsonContentTypeHeaders(), null,
                            MessageUtils.errorBody(172002));
        }

        // If no queue is registered for the sequence number, the reply is discarded.
        LinkedBlockingQueue<MipResponse> q = A.getInstance().respQ.get(
                message.request.sequenceNumber);
        if (q != null) {
            try {
                q.put(mipMessage);
            } catch (InterruptedException e) {
                // the response is dropped
            }
        }
    }

}

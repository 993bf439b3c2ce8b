/*
 * Completes a pending request with the response that arrived for it. The request is removed from
 * pendingTransactionMap by the response's sequenceNumber, and the response is put into that
 * request's queue. When the response names a responseHandler, its body is first rebuilt by
 * ImageBodyBuilder or FileBodyBuilder from the handler's params. A response with no matching
 * pending request is dropped.
 */
package com.valmelia.j.a.responses;

import android.os.Handler;
import android.os.Message;

import com.valmelia.hap.A;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.messaging.ResponseCodes;
import com.valmelia.j.a.responses.body.BodyBuilder;
import com.valmelia.j.a.responses.body.FileBodyBuilder;
import com.valmelia.j.a.responses.body.ImageBodyBuilder;
import com.valmelia.mip.message.MipResponse;

import java.util.Map;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseBuilderHandler extends Handler {
    private static final String TAG = ResponseBuilderHandler.class.getSimpleName();

    @Override
    public void handleMessage(Message inputMessage) {
        MipResponse mipResponse = (MipResponse) inputMessage.obj;

        if (null != mipResponse) {
            mipResponse.toString();

            PendingRequest request = A.getInstance().pendingTransactionMap.remove(mipResponse.sequenceNumber);

            if (null != request) {
                // Without a responseHandler, the response is queued exactly as it was received.
                if (null != mipResponse.responseHandler) {
                    String responseHandlerName = null;
                    JSONObject responseHandlerParameters = null;

                    try {
                        responseHandlerName = mipResponse.responseHandler.getString("name");
                        responseHandlerParameters = mipResponse.responseHandler.getJSONObject("params");
                    } catch (JSONException e) {
                        // ignored
                    }

                    int responseCode = mipResponse.code;
                    String responseReason = mipResponse.phrase;
                    Map<String, Object> responseHeaders = new CaseInsensitiveMap<String, Object>();
                    byte[] content = null;
                    BodyBuilder responseBuilder = null;

                    // Names match case-insensitively. Any other name leaves responseBuilder null
                    // and leads to the 404 below.
                    if (null != responseHandlerName) {
                        if (responseHandlerName.equalsIgnoreCase("imageResponse")) {
                            responseBuilder = new ImageBodyBuilder();
                        } else if (responseHandlerName.equalsIgnoreCase("file")) {
                            responseBuilder = new FileBodyBuilder();
                        }
                    }

                    // prepare must run before getBody and getHeaders, because they only return
                    // what prepare filled in.
                    if ((null != responseBuilder) && (responseBuilder.prepare(responseHandlerParameters))) {
                        content = responseBuilder.getBody();
                        responseHeaders = responseBuilder.getHeaders();
                    } else {
                        // An unknown or failed builder gives a 404 with an empty header map and
                        // null content. The incoming status, headers and body are all discarded.
                        responseCode = 404;
                        responseReason = ResponseCodes.NOT_FOUND_REASON;
                    }

                    // Keeps the incoming sequenceNumber, not the request's requestNumber.
                    mipResponse = new MipResponse(mipResponse.sequenceNumber, responseCode, responseReason, responseHeaders, null, content);
                }

                try {
                    // put may block until the queue has room. If the thread is interrupted, the
                    // response is lost.
                    request.queue.put(mipResponse);
                } catch (InterruptedException e) {
                    // the response is dropped
                }
            }
        }
    }
}

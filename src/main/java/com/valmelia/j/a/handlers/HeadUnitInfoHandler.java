/*
 * Acknowledges a head unit information message at once with a 200 carrying 150000, put on the
 * response queue for its sequence number. Then, for JSON content only, it parses the body with
 * Gson into a HeadUnitInfo, stores it in ProfileSyncManager, updates the logical head unit
 * connection state and starts a profile sync. Because the acknowledgement is queued first, it does
 * not depend on the content.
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
import com.valmelia.model.hu_info.HeadUnitInfo;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * {@link Handler} for processing head unit information.
 * 
 */
public class HeadUnitInfoHandler extends Handler {

    /** Tag used for logging. */
    private static final String TAG = HeadUnitInfoHandler.class.getSimpleName();

    @Override
    public void handleMessage(Message msg) {

        final PendingRequest message = (PendingRequest) msg.obj;

        message.request.toString();

        MipResponse mipMessage =
                new MipResponse(message.request.requestNumber, 200, ResponseCodes.OK_REASON,
                        MessageUtils.jsonContentTypeHeaders(), null,
                        MessageUtils.errorBody(150000));

        LinkedBlockingQueue<MipResponse> q = A.getInstance().respQ.get(
                message.request.sequenceNumber);
        if (q != null) {
            try {
                q.put(mipMessage);
            } catch (InterruptedException e) {
                // the response is dropped
            }
        }

        // Non-JSON content is acknowledged but otherwise ignored; for JSON content the info is
        // stored before the connection state is set and before the sync starts.
        if (message.request.isJsonContent()) {
            HeadUnitInfo huInfo =
                    A.getInstance().getGson()
                            .fromJson(new String(message.request.content), HeadUnitInfo.class);
            ProfileSyncManager.setHeadUnitInfo(huInfo);

            A.getInstance().setLogicalHuConState();
            ProfileSyncManager.startSync();
        }
    }

}

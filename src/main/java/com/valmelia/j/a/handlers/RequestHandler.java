/*
 * Forwards a request from the mobile to the app named in its App-Name header over the meha bridge.
 * After checking the header and, when asked, decoding a base64 body, it records the request in
 * pendingTransactionMap. An app already in the registry gets a MehaMessage delivered directly.
 * Otherwise the send is queued under the app name, the app is launched once and a bind is
 * scheduled 5 seconds later; failures reach RequestCallback, which answers with 503 errors through
 * sendErrorResponse.
 */
package com.valmelia.j.a.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.valmelia.hap.A;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.messaging.ResponseCodes;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipResponse;

import java.util.LinkedList;
import java.util.Map;

import meha.bridge.client.DelayedBindTask;
import meha.bridge.client.MehaApp;
import meha.bridge.client.MehaCallback;
import meha.bridge.client.MehaManager;
import meha.bridge.client.MehaMessage;
import meha.bridge.client.MehaResult;
import meha.bridge.client.PendingSendCallback;

/**
 * {@link Handler} for processing requests from the mobile.
 * 
 */
public class RequestHandler extends Handler {

    /** Tag used for logging. */
    final static String TAG = RequestHandler.class.getSimpleName();

    @Override
    public void handleMessage(Message msg) {

        final PendingRequest message = (PendingRequest) msg.obj;

        message.request.toString();

        String appName = message.request.getHeader("App-Name");
        // Without App-Name there is no target, so 173001 is sent with no App-Name header.
        if (appName == null) {
            sendErrorResponse(message, 173001, null);
            return;
        }

        byte[] content = message.request.content;

        String bodyTransferEncoding = message.request.getHeader("Content-Transfer-Encoding");
        // Only an explicit base64 transfer encoding triggers decoding, and any other value passes
        // the content through as is; invalid base64 makes decode throw IllegalArgumentException,
        // which leaves null content and a 172004 reply.
        if (bodyTransferEncoding != null && bodyTransferEncoding.equalsIgnoreCase("base64") && content != null) {
            try {
                content = Base64.decode(message.request.content, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                content = null;
            }
        }
        // Null content, whether sent that way or left by a failed decode, is refused before
        // anything is recorded.
        if (content == null) {
            sendErrorResponse(message, 172004, appName);
            return;
        }

        // Only requests that passed both checks above are recorded.
        A.getInstance().pendingTransactionMap.add(message);

        MehaManager mehaManager = MehaManager.getInstance();
        MehaMessage mehaMessage =
                new MehaMessage(appName, message.request.sequenceNumber, content,
                        message.request.getHeader("Content-Type"));

        RequestCallback mehaCallback = new RequestCallback(this, message, appName);

        // A registry hit delivers at once; the callback sees OK or CALL_ERROR depending on the
        // boolean deliver returns, and only CALL_ERROR sends an error.
        MehaApp mehaApp = mehaManager.getApp(mehaManager.registry.lookup(mehaMessage.appName));
        if (mehaApp != null) {
            MehaResult result = MehaManager.deliver(mehaApp.binder, mehaMessage) ? MehaResult.OK : MehaResult.CALL_ERROR;
            mehaCallback.onResult(result);
        } else {
            String packageName = mehaManager.host.getPackageName(mehaMessage.appName);
            Context context = mehaManager.host.getContext();
            // An app name the host cannot map to a package ends with NO_SUCH_MEHA and no queued
            // send.
            if (packageName == null) {
                mehaCallback.onResult(MehaResult.NO_SUCH_MEHA);
                return;
            }
            if (context == null) {
                throw new RuntimeException("Context shouldn't be null");
            }

            // Queue the send until the app's service is bound
            String appKey = mehaMessage.appName;
            PendingSendCallback pendingSend =
                    new PendingSendCallback(mehaManager, mehaMessage, mehaCallback);
            // pendingCallbacks holds one list per app name, and an existing list means a launch is
            // already under way. For example, if two requests for the same app arrive before
            // binding, the first creates the list, launches and schedules the bind, while the
            // second only appends its send.
            LinkedList<MehaCallback> listeners = mehaManager.pendingCallbacks.get(appKey);
            boolean alreadyWaiting = listeners != null;
            if (!alreadyWaiting) {
                listeners = new LinkedList<>();
                mehaManager.pendingCallbacks.put(appKey, listeners);
            }
            listeners.add(pendingSend);

            if (!alreadyWaiting) {
                // With no launch intent, NO_SUCH_MEHA is reported and the list is dropped; since
                // this path runs only when the list was just created, this request's send is the
                // only one in it.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    context.startActivity(launchIntent);
                } else {
                    mehaCallback.onResult(MehaResult.NO_SUCH_MEHA);
                    mehaManager.pendingCallbacks.remove(mehaMessage.appName);
                    return;
                }
                // The bind is attempted 5000 ms after the launch, on the manager's handler.
                mehaManager.handler.postDelayed(
                        new DelayedBindTask(mehaManager, mehaMessage, packageName, context), 5000L);
            }
        }
    }

    /**
     * Builds a 503 with the given error code in a JSON error body, echoes appName in an App-Name
     * header when it is known, and hands the reply to the request's session.
     */
    static void sendErrorResponse(final PendingRequest message, int errcode, String appName) {
        MipResponse mipMessage;
        Map<String, Object> headers = MessageUtils.jsonContentTypeHeaders();
        if (appName != null) {
            headers.put("App-Name", appName);
        }

        mipMessage =
            new MipResponse(message.request.requestNumber, 503,
                    ResponseCodes.SERVICE_UNAVAILABLE_REASON, headers, null,
                    MessageUtils.errorBody(errcode));
        message.session.handle(mipMessage);
    }
}

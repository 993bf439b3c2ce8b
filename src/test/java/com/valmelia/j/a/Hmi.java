package com.valmelia.j.a;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valmelia.hap.A;
import com.valmelia.i.install.ProfileSyncManager;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipRequest;
import com.valmelia.mip.message.MipResponse;
import com.valmelia.model.hu_info.HeadUnitInfo;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** Talks to the running app as the HMI (exec, onNotification) and as the head unit (a request with a queue) do. */
final class Hmi {
    private Hmi() {
    }

    /** An exec request message as the HMI's JavaScript sends it. */
    static String request(String method, String path, String content) {
        // requestNumber is always 7. content goes in as raw JSON, not quoted, and a null content
        // leaves the field out.
        return "{\"requestNumber\":7,\"method\":\"" + method + "\",\"path\":\"" + path
                + "\",\"headers\":{\"Content-Type\":\"application/json\"}"
                + (content == null ? "" : ",\"content\":" + content) + "}";
    }

    /** Sends an exec message and returns the next notification the HMI gets. */
    static JSONObject exec(String json) throws Exception {
        A.getInstance().hmiAppManager.exec(json);
        // Returns the next notification of any kind.
        return notification(o -> true);
    }

    static JSONObject notification() throws Exception {
        return notification(o -> true);
    }

    /**
     * Runs the main looper's posts one at a time until one loads javascript:onNotification(...) with a
     * notification the test wants (others are skipped), and returns that notification; waits bounded.
     */
    static JSONObject notification(Predicate<JSONObject> wanted) throws Exception {
        String prefix = "javascript:onNotification(";
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // 500 rounds with a 10 ms sleep each once the looper is idle, about 5 s of waiting beyond
        // the tasks run.
        for (int i = 0; i < 500; i++) {
            while (!main.isIdle()) {
                // One task at a time, so each notification is seen before a later post replaces
                // the last loaded URL.
                main.runOneTask();
                String url = shadowOf(A.getInstance().webView).getLastLoadedUrl();
                if (url != null && url.startsWith(prefix)) {
                    // Clears the last URL so the same notification is not read twice.
                    A.getInstance().webView.loadUrl("about:blank");
                    // Drops the prefix and the closing parenthesis.
                    JSONObject notification = new JSONObject(url.substring(prefix.length(), url.length() - 1));
                    if (wanted.test(notification)) {
                        return notification;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no notification");
    }

    /** The profile sync's error event of that code: the last event of a sync the backend refuses. */
    static Predicate<JSONObject> syncError(String code) {
        return o -> o.optJSONObject("content") != null && "ERROR".equals(o.optJSONObject("content").optString("name"))
                && code.equals(o.optJSONObject("content").optJSONObject("data").optString("code"));
    }

    /** Sends a request as the head unit's route does: its answers go to the returned queue. */
    static LinkedBlockingQueue<MipResponse> hu(String path, String content) {
        return hu(path, new HashMap<String, String>(), MessageUtils.jsonContentTypeHeaders(), content.getBytes());
    }

    static LinkedBlockingQueue<MipResponse> hu(String path, Map<String, String> query, Map<String, Object> headers,
            byte[] content) {
        MipRequest request = new MipRequest(0, "POST", path, query, headers, content);
        LinkedBlockingQueue<MipResponse> q = new LinkedBlockingQueue<MipResponse>();
        // The queue goes into respQ under the request's sequence number before the transaction
        // starts, so the answer finds it.
        A.getInstance().respQ.put(request.sequenceNumber, q);
        // The answer callback offers to the same queue.
        A.getInstance().processMipTransaction(new PendingRequest(request, q, q::offer));
        return q;
    }

    /** The head unit identified itself (as its headUnitInformation request leaves it). */
    static void connectHeadUnit(String serialNumber) {
        // Head unit info is set first, then the logical connected state.
        ProfileSyncManager.setHeadUnitInfo(A.getInstance().getGson().fromJson(
                "{\"headUnitSerialNumber\":\"" + serialNumber + "\",\"headUnitType\":\"UCONNECT\"}", HeadUnitInfo.class));
        A.getInstance().setLogicalHuConState();
    }

    /** Waits (bounded) for a condition the app's background work makes true. */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more after the last wait, so a condition made true by the last idle still
        // passes.
        if (!done.call()) {
            throw new AssertionError("timed out");
        }
    }

    static MipResponse answer(LinkedBlockingQueue<MipResponse> q) throws InterruptedException {
        // Waits up to 5 s; null means no answer came.
        MipResponse response = q.poll(5, TimeUnit.SECONDS);
        if (response == null) {
            throw new AssertionError("no answer");
        }
        return response;
    }

    /** The result code in an answer's JSON body. */
    static int code(JSONObject answer) throws Exception {
        // Reads content.error.code of a notification. The MipResponse overload reads error.code
        // from the raw body.
        return answer.getJSONObject("content").getJSONObject("error").getInt("code");
    }

    static int code(MipResponse response) throws Exception {
        return new JSONObject(new String(response.content)).getJSONObject("error").getInt("code");
    }
}

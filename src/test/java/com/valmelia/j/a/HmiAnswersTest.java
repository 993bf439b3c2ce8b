/*
 * Checks how the answers the HMI sends back reach the head unit, and what happens when no answer
 * comes. Each test sends a request with hu and reads the forwarded notification to learn its
 * sequenceNumber. It then answers through hmiAppManager.exec and takes the result from the queue
 * hu returned. Image and file answers name a responseHandler that the phone carries out itself,
 * while a path without a handler passes on the HMI's own code, headers and content. Time-outs are
 * driven by advancing the Robolectric main looper.
 */
package com.valmelia.j.a;

import static com.valmelia.j.a.Hmi.answer;
import static com.valmelia.j.a.Hmi.code;
import static com.valmelia.j.a.Hmi.hu;
import static com.valmelia.j.a.Hmi.notification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.valmelia.hap.A;
import com.valmelia.hap.P;
import com.valmelia.mip.message.MipResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/** Head unit requests the HMI answers (thor/*, paths without a handler), and their time-outs. */
@RunWith(RobolectricTestRunner.class)
public class HmiAnswersTest {
    private static final String API = "/hap/api/1.0/";

    @Test
    public void imageAnswerIsBuiltAndScaled() throws Exception {
        LinkedBlockingQueue<MipResponse> q = hu(API + "thor/image", "{\"imageId\":\"i1\"}");
        JSONObject forwarded = notification();
        assertEquals(API + "thor/image", forwarded.getString("path"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 20 PNG is sent as base64 in url. Fitting it into the asked 20 by 20 box keeps
        // the aspect ratio, so both sides halve to 20 by 10, as checked below.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        answerWith(forwarded, "imageResponse", "{\"url\":\"" + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
                + "\",\"width\":20,\"height\":20,\"appId\":\"nav\",\"imageId\":\"i1\"}");
        MipResponse image = answer(q);
        assertEquals(200, image.code);
        assertEquals("image/png", image.getHeader("Content-Type"));
        assertEquals("nav", image.getHeader("appId"));
        Bitmap scaled = BitmapFactory.decodeByteArray(image.content, 0, image.content.length);
        assertEquals(20, scaled.getWidth());
        assertEquals(10, scaled.getHeight());

        // An image on another host than the backend gets no login headers.
        P.setLoginInfo("mip-1", "token-1");
        // Holds the Auth-Token header of each request the second server gets. String.valueOf turns
        // a missing header into the text "null".
        List<String> tokens = new CopyOnWriteArrayList<String>();
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", x -> {
            tokens.add(String.valueOf(x.getRequestHeaders().getFirst("Auth-Token")));
            x.sendResponseHeaders(404, -1);
            x.close();
        });
        other.start();
        try {
            q = hu(API + "thor/image", "{}");
            answerWith(notification(), "imageResponse", "{\"url\":\"http://127.0.0.1:" + other.getAddress().getPort() + "/i.png\"}");
            // The 404 from that server still produces an answer on the queue; only the headers of
            // the fetch are checked.
            answer(q);
            // Exactly one fetch was made, and it carried no token even though login info is set
            // above.
            assertEquals(List.of("null"), tokens);
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void fileAnswerReadsInsideTheAppDirOnly() throws Exception {
        // Answers address files under the app directory through the HMI_ROOT file URL prefix.
        File www = new File(A.getAppDir(), "www");
        www.mkdir();
        HmiRequestsTest.write(new File(www, "note.txt"), "hello");
        LinkedBlockingQueue<MipResponse> q = hu(API + "thor/file", "{}");
        answerWith(notification(), "file", "{\"url\":\"file:///HMI_ROOT/www/note.txt\"}");
        assertEquals("hello", new String(answer(q).content));
        q = hu(API + "thor/file", "{}");
        // The two dot segments climb out of www and above the app directory, so the answer is 404
        // with no content.
        answerWith(notification(), "file", "{\"url\":\"file:///HMI_ROOT/www/../../note.txt\"}");
        MipResponse refused = answer(q);
        assertEquals(404, refused.code);
        assertNull(refused.content);
        q = hu(API + "thor/file", "{}");
        // A bare name without the HMI_ROOT prefix is refused as well.
        answerWith(notification(), "file", "{\"url\":\"note.txt\"}");
        assertEquals(404, answer(q).code);
    }

    @Test
    public void pathWithoutHandlerGoesToTheHmiAndBack() throws Exception {
        LinkedBlockingQueue<MipResponse> q = hu(API + "weather", "{\"city\":\"Turin\"}");
        JSONObject forwarded = notification();
        assertEquals("Turin", forwarded.getJSONObject("content").getString("city"));
        // The sequenceNumber copied from the notification is what matches this answer to the
        // waiting head-unit request; its JSON content reaches the head unit as bytes.
        A.getInstance().hmiAppManager.exec("{\"sequenceNumber\":" + forwarded.getInt("sequenceNumber")
                + ",\"code\":200,\"status\":\"OK\",\"headers\":{\"Content-Type\":\"application/json\"},\"content\":{\"sky\":\"clear\"}}");
        assertEquals("{\"sky\":\"clear\"}", new String(answer(q).content));
        // Advancing past the time-out must not add a second, time-out answer to a request that was
        // already answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        answer(hu(API + "headUnitUpdateComplete", "{}")); // queued after the time-out, so answered after it
        assertNull("answered once", q.poll());
    }

    @Test
    public void unansweredRequestsTimeOut() throws Exception {
        LinkedBlockingQueue<MipResponse> thor = hu(API + "thor/event", "{}");
        notification();
        LinkedBlockingQueue<MipResponse> other = hu(API + "weather", "{}");
        notification();
        // After 11 seconds only the thor request has timed out; the other path is still waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(170000, code(answer(thor)));
        assertNull(other.poll());
        // Twenty more seconds, 31 in all, time out the other request with a 503.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        MipResponse timeout = answer(other);
        assertEquals(503, timeout.code);
        assertEquals(170000, code(timeout));
    }

    /**
     * Answers the request behind a forwarded notification with code 200 and a named
     * responseHandler. params must already be JSON text, because it is spliced in unquoted.
     */
    private static void answerWith(JSONObject forwarded, String handler, String params) throws Exception {
        A.getInstance().hmiAppManager.exec("{\"sequenceNumber\":" + forwarded.getInt("sequenceNumber")
                + ",\"code\":200,\"status\":\"OK\",\"responseHandler\":{\"name\":\"" + handler + "\",\"params\":" + params + "}}");
    }
}

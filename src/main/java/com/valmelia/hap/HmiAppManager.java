/*
 * Bridges a WebView-hosted HMI app and the MIP pipeline. The constructor sets up A's shared
 * WebView and exposes this object to page scripts as "android". Scripts call exec with JSON that
 * becomes either a MIP reply or a MIP request. Notifications go back into the page through
 * loadUrlOnUiThread, which posts to the handler, and scripts can store and fetch image bytes by
 * path.
 */
package com.valmelia.hap;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valmelia.messaging.PendingRequest;
import com.valmelia.messaging.RequestDispatcher;
import com.valmelia.notify.handler.NotificationMessageHandler;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipRequest;
import com.valmelia.mip.message.MipResponse;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HmiAppManager {

	private static final String TAG = HmiAppManager.class.getSimpleName();
	/**
	 * Image bytes keyed by path; the map is concurrent because JavaScript interface calls run off
	 * the UI thread.
	 */
	private ConcurrentHashMap<String, byte[]> imageMap;
	private Handler handler;

	@SuppressLint("NewApi")
	public HmiAppManager() {
		imageMap = new ConcurrentHashMap<String, byte[]>();
		// The handler is bound to the constructing thread's looper, so this manager must be built
		// on the UI thread for WebView loads to run there.
		handler = new Handler();
		WebView webView = A.getInstance().webView;
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}

		webView.addJavascriptInterface(this, "android");
		webView.setWebChromeClient(new WebChromeClient());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if ((A.getContext().getApplicationInfo().flags &
			       ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			    // Remote debugging of the page is turned on only in debuggable builds.
			    WebView.setWebContentsDebuggingEnabled(true);
			}
		}
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// The handler here is the SSL error handler, not the field, and cancelling it
				// stops the load.
				handler.cancel(); // Reject pages with SSL certificate errors
			}
		});
	}

	@JavascriptInterface
	public boolean sendNotification(String notification) {
		// The notification text is spliced unquoted into the call, so it must already be a valid
		// JavaScript expression such as a JSON object. The load is queued, and true is returned
		// before it runs.
		loadUrlOnUiThread("javascript:onNotification(" + notification + ")");
		return true;
	}

	@JavascriptInterface
	public void log(String message) {
	}

	@JavascriptInterface
	public void exec(String jsonString) {
		try {
			JSONObject message = new JSONObject(jsonString);
			// A sequenceNumber marks a reply from the page, otherwise a path marks a new request,
			// and a message with neither is dropped.
			if (message.has("sequenceNumber")) {
				// Response message
				MipResponse response = new MipResponse(message.has("sequenceNumber") ? message.getInt("sequenceNumber") : -1,
						message.has("code") ? message.getInt("code") : -1, message.has("status") ? message.getString("status") : null,
						message.has("headers") ? MessageUtils.jsonToMap(message.getJSONObject("headers")) : new HashMap<String, Object>(),
						message.has("responseHandler") ? message.getJSONObject("responseHandler") : null,
						message.has("content") ? message.getString("content").getBytes() : null);

				// Replies go to the response builder handler, not the dispatcher that MEHA replies
				// use.
				A.getInstance().processMipResponse(RequestDispatcher.responseBuilderHandlerName, response, 0);
			} else if (message.has("path")) {
				// Handle request
				MipRequest request = new MipRequest(message.has("requestNumber") ? message.getInt("requestNumber") : -1,
						message.has("method") ? message.getString("method") : null,
						message.has("path") ? new URI(message.getString("path")).getRawPath() : null,
						message.has("path") ? extractParamsFromURL(message.getString("path")) : null,
						message.has("headers") ? MessageUtils.jsonToMap(message.getJSONObject("headers")) : new HashMap<String, Object>(),
						message.has("content") ? message.getString("content").getBytes() : null);
				PendingRequest pendingRequest = new PendingRequest(request, null, new NotificationMessageHandler());
				A.getInstance().processMipTransaction(pendingRequest);
			}
		} catch (JSONException e) {
			// a malformed message is ignored
		} catch (UnsupportedEncodingException e) {
			// malformed path parameters are ignored
		} catch (URISyntaxException e) {
			// malformed path is ignored
		}
	}

	@JavascriptInterface
	public byte[] addImage(String path, byte[] image) {
		// Returns the bytes stored before for the path, or null; ConcurrentHashMap rejects a null
		// path or image with NullPointerException.
		return imageMap.put(path, image);
	}

	@JavascriptInterface
	public byte[] getImage(String path) {
		return imageMap.get(path);
	}

	public void loadUrlOnUiThread(String url) {
		// Queues a LoadUrlTask for this url on the handler's looper.
		handler.post(new LoadUrlTask(this, url));
	}

	private static Map<String, String> extractParamsFromURL(String url) throws URISyntaxException, UnsupportedEncodingException {
		Map<String, String> result = new LinkedHashMap<String, String>();
		// The raw query keeps percent-escapes intact while splitting on & and =, and each part is
		// decoded afterwards; a URL with no query gives an empty map.
		String query = new URI(url).getRawQuery();
		int separator;
		if (query != null) {
			for (String param : query.split("&")) {
				separator = param.indexOf("=");
				// Text before the first = is the key; with no =, the whole parameter is the key
				// and the value is empty. A repeated key keeps its first position but takes the
				// last value, so a=1&b=x%20y&a=3 gives a=3 and b=x y.
				String key = URLDecoder.decode(separator < 0 ? param : param.substring(0, separator), "UTF-8");
				String value = separator < 0 ? "" : URLDecoder.decode(param.substring(separator + 1), "UTF-8");
				result.put(key, value);
			}
		}
		return result;
	}
}

/*
 * Builds JSON events that describe sync progress and errors and posts them as MIP POST messages to
 * the hapEvent path through the HMI app manager's notification channel. The start, in-progress and
 * complete states share one wrapper with type "profileStateChange", while errors use a separate
 * "ERROR" shape. Each method reports whether the notification was sent, and returns false instead
 * of throwing if the JSON cannot be built.
 */
package com.valmelia.i.install;

import com.valmelia.hap.A;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEvents {

	private static final String TAG = ProfileEvents.class.getSimpleName();

	public static boolean sendStartEvent() {
		boolean success = false;
		JSONObject ev;
		try {
			ev = new JSONObject();
			ev.put("state", "start");
			success = sendProfileEvent(ev);
		} catch (JSONException e) {
		}
		return success;
	}

	/**
	 * Each argument must be a JSON array string; one that fails to parse aborts the whole event.
	 */
	public static boolean sendInProgressEvent(String availableApps,
                                              String updating, String adding,String downgrading) {
		boolean success = false;
		JSONObject ev;
		try {
			ev = new JSONObject();
			ev.put("state", "inProgress");
			ev.put("availableApps", new JSONArray(availableApps));
			ev.put("updatingApps", new JSONArray(updating));
			ev.put("newApps", new JSONArray(adding));
			ev.put("downgradedApps", new JSONArray(downgrading));
			success = sendProfileEvent(ev);
		} catch (JSONException e) {
		}
		return success;
	}

	public static boolean sendCompleteEvent(String availableApps) {
		boolean success = false;
		JSONObject ev;
		try {
			ev = new JSONObject();
			ev.put("state", "complete");
			ev.put("availableApps", new JSONArray(availableApps));
			success = sendProfileEvent(ev);
		} catch (JSONException e) {
		}
		return success;
	}

	public static boolean sendErrorEvent(int errorCode) {
		boolean success = false;
		JSONObject json;
		try {
			json = new JSONObject();
			json.put("name", "ERROR");
			JSONObject data = new JSONObject();
			// The code is sent as a string, so 174001 becomes "174001".
			data.put("code", String.valueOf(errorCode));
			data.put("type", "choreo");
			json.put("data", data);
            MipRequest mipMessage = new MipRequest(-1, "POST",
                    "/hap/api/1.0/hapEvent", null,
                    MessageUtils.jsonContentTypeHeaders(),
                    json.toString().getBytes());
            success=A.getInstance().hmiAppManager.sendNotification(mipMessage.toJson());
		} catch (JSONException e) {
		}
		return success;
	}

	/**
	 * Expects a body such as {"code": 1234}; a missing or non-integer code sends nothing and
	 * returns false.
	 */
	public static boolean handleErrorResponse(String respBodyStr) {
		boolean success = false;
		try {
			JSONObject errRespJson = new JSONObject(respBodyStr);
			int errCode = errRespJson.getInt("code");
			success = ProfileEvents.sendErrorEvent(errCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * For example, {"state":"start"} is wrapped as
	 * {"type":"profileStateChange","data":{"state":"start"}}.
	 */
	private static boolean sendProfileEvent(JSONObject ev)
			throws JSONException {
		JSONObject evWrapper = new JSONObject();
		evWrapper.put("type", "profileStateChange");
		evWrapper.put("data", ev);

        MipRequest mipMessage = new MipRequest(-1, "POST",
                "/hap/api/1.0/hapEvent", null,
                MessageUtils.jsonContentTypeHeaders(),
                evWrapper.toString().getBytes());
        return A.getInstance().hmiAppManager.sendNotification(mipMessage.toJson());
	}

}

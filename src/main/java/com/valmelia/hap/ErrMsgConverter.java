/*
 * Turns failed network responses into a numeric code and a user-facing message.
 */
package com.valmelia.hap;

import com.valmelia.net.NetResponse;
import com.fcagroup.connect.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class ErrMsgConverter {
	@SuppressWarnings("unused")
	private static final String TAG = ErrMsgConverter.class.getSimpleName();

	public static int getMsgCode(NetResponse response) {
		int result;
		String msg = new String(response.content);
		 try {
			JSONObject json = new JSONObject(msg);
			// A body that is not JSON, or has no integer code, throws JSONException and falls back
			// to the response's own code.
			result = json.getInt("code");
		} catch (JSONException e) {
			result = response.code;
		}
		return result;
	}

	/**
	 * Code 0 gets an online or offline message; any other code, say 404, gets the generic text, a
	 * space and 404.
	 */
	public static String code2msg(int code) {
		return code == 0 ?
				A.getContext().getString(A.isOnline() ? R.string.err_0_online : R.string.err_0_offline) :
					A.getContext().getString(R.string.err_generic) + " " + code;
	}
}

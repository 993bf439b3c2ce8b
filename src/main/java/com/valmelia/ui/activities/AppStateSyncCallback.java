/*
 * On a 2xx response, passes each parsed state's id and on flag to dbApps.setAppOn, then calls
 * openApps. A JSON error shows a toast and finishes StartActivity, so openApps is skipped.
 */
package com.valmelia.ui.activities;

import com.valmelia.hap.A;
import com.valmelia.hap.MetaAppState;
import com.valmelia.net.NetResponse;
import com.valmelia.net.ResponseListener;

import org.json.JSONException;

final class AppStateSyncCallback implements ResponseListener {
	final StartActivity activity;

	AppStateSyncCallback(StartActivity activity_) {
		this.activity = activity_;
	}

	@Override
	public final void onDone(NetResponse response) {
		if (activity.checkResponse(response.code))
			try {
				for (MetaAppState state : MetaAppState.parseList(new String(response.content)))
					A.getInstance().dbApps.setAppOn(state.id, state.isOn);
				
				activity.openApps();
			} catch (JSONException e) {
				A.toast("Error parsing response: " + e.toString());
				
				activity.finish();
			}
	}
}

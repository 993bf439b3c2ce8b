/*
 * On a successful app-list response, parses the list, deletes local apps whose ids are absent from
 * it, updates the rest with their list position, passes the current time to P.setL, then asks
 * StartActivity for app states. A JSON error shows a toast and finishes the activity before any
 * state request.
 */
package com.valmelia.ui.activities;

import com.valmelia.hap.A;
import com.valmelia.hap.MetaApp;
import com.valmelia.hap.P;
import com.valmelia.net.NetResponse;
import com.valmelia.net.ResponseListener;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;

final class AppListSyncCallback implements ResponseListener {
	final StartActivity activity;

	AppListSyncCallback(StartActivity activity_) {
		this.activity = activity_;
	}

	@Override
	public final void onDone(NetResponse response) {
		if (activity.checkResponse(response.code)) {
			try {
				ArrayList<MetaApp> appList = MetaApp.parseList(new String(response.content));

				// Ids held locally but missing from the response: local {1,2,3} against response
				// {2,3,4} leaves {1} to delete.
				Set<Long> obsolete = MetaApp.getIds(A.getInstance().dbApps.getAllApps());
				obsolete.removeAll(MetaApp.getIds(appList));
				for (long id : obsolete)
					A.getInstance().dbApps.delApp(id);

				for (MetaApp app : appList)
					A.getInstance().dbApps.updateApp(app, appList.indexOf(app));
				P.setL("ActGetAppList.KEY_DATE_APPS2", System.currentTimeMillis());
			} catch (JSONException e) {
				A.toast("Error parsing response: " + e.toString());
				activity.finish();
				return;
			}

			activity.requestAppStates();
		}
	}
}

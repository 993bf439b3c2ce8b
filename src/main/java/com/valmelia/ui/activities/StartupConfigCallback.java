/*
 * A non-null config response only goes through checkResponse; a null one sets state to LOAD_CONFIG
 * and continues startup.
 */
package com.valmelia.ui.activities;

import android.content.Intent;

import com.valmelia.hap.P;
import com.valmelia.net.NetResponse;
import com.valmelia.net.ResponseListener;

final class StartupConfigCallback implements ResponseListener {
	final StartActivity activity;

	StartupConfigCallback(StartActivity activity_) {
		this.activity = activity_;
	}

	@Override
	public final void onDone(NetResponse response) {
		if(null != response)
			activity.checkResponse(response.code);
		else {
			activity.state = StartStep.LOAD_CONFIG;

			// A non-empty KEY_TERMS_URL value opens TermsActivity for result with request code 1;
			// otherwise the app list is requested at once.
			if(!P.getS(P.KEY_TERMS_URL, "").isEmpty())
				activity.startActivityForResult(new Intent(activity, TermsActivity.class),
					1);
			else
				activity.requestAppList();
		}
	}
}

/*
 * On a 2xx time reply, passes server time minus device time to P.setL under KEY_TIME_DIFF, then
 * calls loadConfig; a failed call shows err_0_online as a non-notification error.
 */
package com.valmelia.ui.activities;

import com.valmelia.choreo.model.TimeSync;
import com.valmelia.hap.P;
import com.valmelia.net.MainThreadCallback;
import com.fcagroup.connect.R;

import retrofit.Response;

final class TimeSyncCallback extends MainThreadCallback<TimeSync> {
	final StartActivity activity;

	TimeSyncCallback(StartActivity activity_) {
		this.activity = activity_;
	}

	@Override
	public final void onSuccess(Response<TimeSync> response) {
		if (activity.checkResponse(response.code())) {
			TimeSync timeSync = response.body();
			long choreoTime = timeSync.getTime();
			long systemTime = System.currentTimeMillis();
			// Positive when the device clock is behind: server 10,500 ms and device 10,000 ms give
			// 500.
			long timeDiff = (choreoTime - systemTime);
			P.setL(P.KEY_TIME_DIFF, timeDiff);

			activity.loadConfig();
		}
	}

	@Override
	public final void onError(Throwable thr) {
		activity.showError(activity.getString(R.string.err_0_online), false);
	}
}

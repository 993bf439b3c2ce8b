/*
 * Base for screens that call the API: executeTask runs a RequestTask only while A.isOnline() is
 * true, and handlers pass codes to checkResponse, which opens ErrorActivity for request code 1 on
 * any non-2xx code. Its result returns through onActivityResult: RESULT_CANCELED finishes this
 * screen, any other result calls the subclass's onSuccess.
 */
package com.valmelia.ui.activities;

import android.content.Intent;

import com.valmelia.hap.A;
import com.valmelia.hap.ErrMsgConverter;
import com.valmelia.net.ApiRequest;
import com.valmelia.net.RequestTask;
import com.valmelia.net.ResponseListener;
import com.fcagroup.connect.R;

public abstract class NetworkActivity extends android.support.v4.app.FragmentActivity {
	protected final void executeTask(ApiRequest request, ResponseListener listener) {
		if(A.isOnline()) {
			RequestTask task = new RequestTask();

			task.setListener(listener);
			task.execute(new ApiRequest[] { request });
		} else
			showError(getString(R.string.err_0_offline),
			          false);
	}

	/** @return true if response code represents success, false otherwise */
	protected final boolean checkResponse(int code) {
		// Integer division keeps only 200 to 299: 204/100 is 2, 404/100 is 4; code 400 alone is
		// flagged as a notification.
		boolean success = code / 100 == 2;

		if(!success)
			showError(ErrMsgConverter.code2msg(code),
			          400 == code);

		return success;
	}

	protected final void showError(String message, boolean isNotification) {
		startActivityForResult(
				new Intent(this, ErrorActivity.class) // start the error activity
           .putExtra("EXTRA_MESSAGE", message)
           .putExtra("EXTRA_IS_NOTIFICATION", isNotification),
				1);
	}

	protected abstract void onSuccess();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode == RESULT_CANCELED)
			finish();
		else
			onSuccess();
	}
}

/*
 * On click, ends ErrorActivity with RESULT_CANCELED when isNotification is set, else RESULT_OK; a
 * NetworkActivity that started it finishes on cancel and calls onSuccess otherwise.
 */
package com.valmelia.ui.activities;

import android.app.Activity;
import android.view.View;

final class ErrorButtonListener implements View.OnClickListener {
	final ErrorActivity activity;

	ErrorButtonListener(ErrorActivity activity_) {
		this.activity = activity_;
	}

	@Override
	public final void onClick(View v) {
		// close this activity
		activity.finishWithResult(activity.isNotification ? Activity.RESULT_CANCELED : Activity.RESULT_OK);
	}
}

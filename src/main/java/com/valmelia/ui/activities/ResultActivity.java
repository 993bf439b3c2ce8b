/*
 * Back press ends the screen with RESULT_CANCELED; finishWithResult sets the given code first, so
 * the caller receives it.
 */
package com.valmelia.ui.activities;

public class ResultActivity extends android.support.v4.app.FragmentActivity {
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);

		super.onBackPressed();
	}

	protected final void finishWithResult(int resultCode_) {
		setResult(resultCode_);

		finish();
	}
}

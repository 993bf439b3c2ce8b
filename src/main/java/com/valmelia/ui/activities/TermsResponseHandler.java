/*
 * Handles the reply to the terms acceptance post by grouping status codes with integer division by
 * 100. For example, 200 or 204 give 2 and close TermsActivity with RESULT_OK, while 404 gives 4,
 * turns the screen's loading state off and passes the code to checkResponse.
 */
package com.valmelia.ui.activities;

import android.app.Activity;

import com.valmelia.net.NetResponse;
import com.valmelia.net.ResponseListener;

final class TermsResponseHandler implements ResponseListener {

    final TermsActivity activity;

    TermsResponseHandler(TermsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDone(NetResponse response) {
        if (response.code / 100 != 2) {
            activity.setLoading(false);
            activity.checkResponse(response.code);
        }
        else {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }//end of onDone
}// end of class

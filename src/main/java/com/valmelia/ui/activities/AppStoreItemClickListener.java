/*
 * Opens the store link of the tapped list item with an ACTION_VIEW intent and then closes
 * AppStoreActivity.
 */
package com.valmelia.ui.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

final class AppStoreItemClickListener implements AdapterView.OnItemClickListener {

    final AppStoreActivity activity;
    final AppStoreAdapter adapter;

    AppStoreItemClickListener(AppStoreActivity activity, AppStoreAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            AppStoreItem item = adapter.getItem(position);
            // The item's value string is used as the URI, so it must be a link that some installed
            // app can view.
            Uri storeUri = Uri.parse(item.value);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, storeUri));
            // RESULT_OK is set before finish so that it is delivered with the closing activity.
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
        catch (ActivityNotFoundException error) {
            // When no app handles the URI the activity finishes without setting a result, so a
            // caller waiting for one gets the default RESULT_CANCELED.
            activity.finish();
        }
    }//end of onItemClick
}// end of class

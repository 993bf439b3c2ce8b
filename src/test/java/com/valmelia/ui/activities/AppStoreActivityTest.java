/*
 * Opens AppStoreActivity with KEY_APP_STORES holding a JSON object of store names mapped to links.
 * It checks that tapping a row starts an ACTION_VIEW intent for that store's link, and that the
 * activity then finishes with RESULT_OK.
 */
package com.valmelia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.fcagroup.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStoreActivityTest {

    @Test
    public void theChosenStoreLinkIsOpened() {
        Intent intent = new Intent().putExtra("KEY_APP_STORES", "{\"Google Play\":\"market://details?id=x\",\"Web\":\"http://127.0.0.1/dl\"}");
        AppStoreActivity stores = Robolectric.buildActivity(AppStoreActivity.class, intent).setup().get();
        ListView list = (ListView) stores.findViewById(R.id.lv_play_stores);
        // "Web" is the second key in the JSON, and it is shown as the second row.
        assertEquals("Web", ((TextView) list.getChildAt(1)).getText().toString());
        // The click passes row position 1 and id 1, the same row as the view.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent view = shadowOf(stores).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/dl", view.getDataString());
        assertEquals(Activity.RESULT_OK, shadowOf(stores).getResultCode());
        assertTrue(stores.isFinishing());
    }
}

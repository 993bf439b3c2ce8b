/*
 * Lists app stores taken from the JSON object passed in the KEY_APP_STORES extra and opens the one
 * the user picks. parseStores turns each key/value pair into an AppStoreItem and AppStoreAdapter
 * shows them. AppStoreItemClickListener then launches the selected store and finishes. A
 * locale-change receiver is registered in onCreate and unregistered in onDestroy, so those two
 * calls must stay paired.
 */
package com.valmelia.ui.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListView;

import com.valmelia.hap.A;
import com.fcagroup.connect.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStoreActivity extends android.support.v4.app.FragmentActivity {

    static final String TAG = AppStoreActivity.class.getSimpleName();
    private AppStoreLanguageReceiver localeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_stores);

        String jsonPlayStores = getIntent().getExtras().getString("KEY_APP_STORES");

        ListView listView;
        listView = (ListView) findViewById(R.id.lv_play_stores);
        AppStoreAdapter adapter = new AppStoreAdapter(this, this, parseStores(jsonPlayStores));
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AppStoreItemClickListener(this, adapter));
        localeReceiver = new AppStoreLanguageReceiver(this);
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

    }// end of onCreate

    /**
     * Items follow the JSONObject key iteration order, which need not match the order in the
     * source text; for example {"k1":"v1","k2":"v2"} yields two items with those keys and values.
     */
    private List<AppStoreItem> parseStores(String jsonPlayStores) {

        List<AppStoreItem> stores = new ArrayList<AppStoreItem>();

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonPlayStores);
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = jsonObject.getString(key);
                stores.add(new AppStoreItem(this, key, value));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

         return stores;
    }//end of parseStores

    @Override
    protected void onDestroy() {
        unregisterReceiver(localeReceiver);
        super.onDestroy();
    }//end of onDestroy

    @Override
    public void onPause() {
        super.onPause();
        // Sets the static flag A.wasInBackground whenever this screen pauses.
        A.wasInBackground = true;
    }//end of onPause

}// end of class

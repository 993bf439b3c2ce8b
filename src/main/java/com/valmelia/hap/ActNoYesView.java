/*
 * Reuses the act_no_yes layout to show a message. On Yes it asks the system to view the URL from
 * KEY_URL; on No, or if nothing can handle that URL, it finishes without setting a result.
 */
package com.valmelia.hap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fcagroup.connect.R;

/**
 * on user Yes, open the given URL in an external viewer
 */
public class ActNoYesView extends Activity {
    private static final String TAG = ActNoYesView.class.getSimpleName();
    public static final String KEY_URL = "ActNoYesAppStore.KEY_URL";
    private String url;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_no_yes);
        Intent i = this.getIntent();
        Bundle ex = i.getExtras();
        url = ex.getString(KEY_URL);
        String msg = ex.getString("A.KEY_MSG");
        TextView tv = (TextView) this.findViewById(R.id.tv);
        tv.setText(msg);
    }
    public void btnNo(View v){
        finish();
    }
    public void btnYes(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(i);
            // RESULT_OK is set only after some app accepted the view intent; if none exists, the
            // catch shows a toast and the default result stays.
            setResult(RESULT_OK);
        }
        catch(ActivityNotFoundException ae) {
            A.toast("Can't open " + url);
        }
        // Finishes on both paths, so a failed open does not leave this screen showing.
        finish();
    }
}

/*
 * Shows a message with No and Yes buttons whose labels can be replaced by string resource ids from
 * the extras. No just finishes; Yes optionally starts a follow-up activity, then finishes with
 * RESULT_OK.
 */
package com.valmelia.hap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fcagroup.connect.R;

public class ActNoYes extends Activity {
    public static final String KEY_BTN_TXT_NO = "ActNoYes.KEY_BTN_TXT_NO";
    public static final String KEY_BTN_TXT_YE = "ActNoYes.KEY_BTN_TXT_YE";
    /**
     * Activity class started on Yes; when it is null, Yes only reports success to the caller.
     */
    private Class<?> classNext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_no_yes);
        TextView tv = (TextView) this.findViewById(R.id.tv);
        Button btnNo = (Button) this.findViewById(R.id.btnNo);
        Button btnYes = (Button) this.findViewById(R.id.btnYes);
        Intent i = this.getIntent();
        Bundle ex = i.getExtras();
        classNext = (Class<?>) ex.getSerializable("A.KEY_NEXT_CLASS");
        String msg = ex.getString("A.KEY_MSG");
        // getInt returns 0 for a missing key, so 0 means keep the label defined in the layout.
        int iTxtNo = ex.getInt(KEY_BTN_TXT_NO);
        int iTxtYe = ex.getInt(KEY_BTN_TXT_YE);
        tv.setText(msg);
        if (0 != iTxtNo)
            btnNo.setText(iTxtNo);
        if (0 != iTxtYe)
            btnYes.setText(iTxtYe);
    }
    public void btnNo(View v){
        // No sets no result, so the caller sees the Activity default of RESULT_CANCELED.
        finish();
    }
    public void btnYes(View v) {
        if(null != classNext) {
            Intent i = new Intent(ActNoYes.this, classNext);
            startActivity(i);
        }
        // The result is set even when no follow-up activity was started.
        setResult(RESULT_OK);
        finish();
    }
}

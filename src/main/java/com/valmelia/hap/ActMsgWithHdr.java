/*
 * Shows a screen with a header and a message, read as strings from the launching intent's extras
 * under "A.KEY_HDR" and "A.KEY_MSG".
 */
package com.valmelia.hap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.fcagroup.connect.R;

public class ActMsgWithHdr extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_msg_with_hdr);
        Intent i = this.getIntent();
        // getExtras() is used without a null check, so the launching intent must carry extras; an
        // absent key gives a null string.
        Bundle extras = i.getExtras();
        String msg = extras.getString("A.KEY_MSG");
        String hdr = extras.getString("A.KEY_HDR");
        TextView tvMsg = (TextView) this.findViewById(R.id.tvMsg);
        TextView tvHdr = (TextView) this.findViewById(R.id.tvHdr);
        tvMsg.setText(msg);
        tvHdr.setText(hdr);
    }
}

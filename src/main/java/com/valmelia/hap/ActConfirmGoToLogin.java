package com.valmelia.hap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fcagroup.connect.R;

/*
Ask the user whether to log into the web site; on success the app is enabled.
* */
public class ActConfirmGoToLogin extends Activity {
    private static final String TAG = ActConfirmGoToLogin.class.getSimpleName();
    private long idApp;
    /**
     * Request code for the login view; onActivityResult only acts on a result carrying this code.
     */
    final public static int REQ_CODE_OPEN_APP_LOGIN_VIEW = 0x136;   // 310d
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_confirm_goto_login);
        Bundle extras = this.getIntent().getExtras();
        // Keyed by a literal string that ActOpenAppLoginView also reads, so both sides must keep
        // the same key. Throws if the intent has no extras.
        idApp = extras.getLong("DbApps.KEY_APP_ID");
    }
    public void btnNo(View v){
        finish();   // exit without success
    }
    public void btnYes(View v) {
        Intent i = new Intent(this, ActOpenAppLoginView.class);
        // pass idApp to the login view
        i.putExtra("DbApps.KEY_APP_ID", idApp);
        startActivityForResult(i, REQ_CODE_OPEN_APP_LOGIN_VIEW);
    }

    // go through opening web site and on success,
    // enable this app now.
    @Override
    protected void onActivityResult(int rq, int res, Intent data) {
        if(REQ_CODE_OPEN_APP_LOGIN_VIEW == rq && RESULT_OK == res) {
            // The app is switched on locally only after the login view reports RESULT_OK; any
            // other outcome just closes this screen.
            A.getInstance().dbApps.setAppOn(idApp, true);
            // resync the activation status with web account
            UtilHu.sendProfileSync();
        }
        finish();   // done
    }
}

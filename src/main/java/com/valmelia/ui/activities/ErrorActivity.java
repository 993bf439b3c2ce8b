/*
 * Shows the error text passed in EXTRA_MESSAGE, with an OK button handled by ErrorButtonListener.
 * EXTRA_IS_NOTIFICATION is kept in isNotification, which stays false when the intent carries no
 * extras.
 */
package com.valmelia.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.fcagroup.connect.R;

public class ErrorActivity extends ResultActivity {

    boolean isNotification;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_check_connection);

        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            TextView errMessageTV = (TextView) findViewById(R.id.tv_error_message);
            errMessageTV.setText(intent.getExtras().getString("EXTRA_MESSAGE", ""));
            isNotification = intent.getExtras().getBoolean("EXTRA_IS_NOTIFICATION", false);

        }
        // The retry button from the shared layout is relabeled with the platform OK text.
        TextView retryButton = (TextView) findViewById(R.id.btn_retry);
        retryButton.setText(android.R.string.ok);
        retryButton.setOnClickListener(new ErrorButtonListener(this));

    }// end of onCreate

}//end of class

/*
 * Handles calendar event reminder broadcasts. It takes the alarm time from the last path segment
 * of the intent data and hands it to CalendarEventProvider on a new thread.
 */
package com.valmelia.hap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import org.json.JSONException;

public class CalendarEventAlertReceiver extends BroadcastReceiver{

    private static final String TAG = CalendarEventAlertReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase(CalendarContract.ACTION_EVENT_REMINDER)) {
            final String alertTime = intent.getData().getLastPathSegment();
            // The content query and send run off the main thread that onReceive runs on; a
            // JSONException is only printed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new CalendarEventProvider(context).sendAlertEvents(alertTime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}

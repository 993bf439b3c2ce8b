package com.valmelia.hap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;

import com.valmelia.stubs.CalendarProviderStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 16: the calendar's reminder broadcast sends the event's alert to the HMI. */
@RunWith(RobolectricTestRunner.class)
public class CalendarAlertTest {

    @Test
    public void reminderBroadcastSendsTheAlertToTheHmi() throws Exception {
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        ContentResolver resolver = A.getContext().getContentResolver();
        // The alarm is 15 minutes before the event: 15 * 60000 = 900000 ms, which is the
        // offsetFromEvent the notification must report.
        long begin = 1767261600000L, alarm = begin - 15 * 60000L;
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.TITLE, "Dentist");
        event.put(CalendarContract.Events.DTSTART, begin);
        event.put(CalendarContract.Events.DTEND, begin + 3600000L);
        event.put(CalendarContract.Events.EVENT_LOCATION, "Main St 1");
        event.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
        // The new event's id is the last path segment of the returned Uri; the alert row points at
        // it through EVENT_ID.
        Uri eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, event);
        ContentValues alert = new ContentValues();
        alert.put(CalendarContract.CalendarAlerts.EVENT_ID, Long.parseLong(eventUri.getLastPathSegment()));
        alert.put(CalendarContract.CalendarAlerts.BEGIN, begin);
        alert.put(CalendarContract.CalendarAlerts.END, begin + 3600000L);
        alert.put(CalendarContract.CalendarAlerts.ALARM_TIME, alarm);
        alert.put(CalendarContract.CalendarAlerts.MINUTES, 15);
        resolver.insert(CalendarContract.CalendarAlerts.CONTENT_URI, alert);

        // Robolectric registers the manifest's receivers by action only, so no intent with data matches;
        // the reminder is handed to the receiver as Android delivers it.
        new CalendarEventAlertReceiver().onReceive(A.getContext(), new Intent(CalendarContract.ACTION_EVENT_REMINDER,
                Uri.parse("content://" + CalendarContract.AUTHORITY + "/" + alarm)));

        // Polls up to 250 times, 20 ms apart (about five seconds), running the main looper each
        // time because the result reaches the WebView through it. If nothing loads, url stays null
        // and the substring below throws.
        String url = null;
        for (int n = 0; n < 250 && url == null; n++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            url = shadowOf(A.getInstance().webView).getLastLoadedUrl();
        }
        // The text between the first '(' and the last ')' is the notification JSON passed to the
        // page.
        JSONObject notification = new JSONObject(url.substring(url.indexOf('(') + 1, url.lastIndexOf(')')));
        assertEquals("/hap/api/1.0/calendar/alert", notification.getString("path"));
        JSONObject content = notification.getJSONObject("content");
        assertEquals("calendarAlert", content.getString("type"));
        assertEquals(900000L, content.getJSONObject("data").getLong("offsetFromEvent"));
        JSONObject ev = content.getJSONObject("data").getJSONObject("event");
        assertEquals("Dentist", ev.getString("title"));
        // STATUS_CONFIRMED is stored as a number but must come back as the text confirmed.
        assertEquals("confirmed", ev.getString("status"));
    }
}

/*
 * Reads event instances from the Android calendar provider and turns each cursor row into a JSON
 * event via getEventDetails. getEvents returns a time window's instances, sorted by start, in an
 * "events" array. sendAlertEvents wraps each instance whose alert fires at a given time in a
 * "calendarAlert" notification and passes it to hmiAppManager as a POST message.
 */
package com.valmelia.hap;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipRequest;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEventProvider {

    private static final String TAG = CalendarEventProvider.class.getSimpleName();
    private Context mContext;

    /**
     * Rows are read by index in this order: 0 id, 1 title, 2 description, 3 begin, 4 end, 5
     * organizer, 6 location, 7 all-day flag, 8 status. Reordering breaks getEventDetails and the
     * offset in sendAlertEvents.
     */
    private String[] projection = new String[]{
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.DESCRIPTION,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ORGANIZER,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.STATUS
    };

    public CalendarEventProvider(Context context) {
        mContext = context;
    }

    public JSONObject getEvents(long startTimeMillis, long endTimeMillis) throws JSONException, ParseException {
        JSONObject response = new JSONObject();
        JSONArray events = new JSONArray();
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // Appending start and then end to the Instances URI asks the provider for instances in
        // that millisecond range.
        ContentUris.appendId(builder, startTimeMillis);
        ContentUris.appendId(builder, endTimeMillis);
        Uri uri = builder.build();
        Cursor cur = mContext.getContentResolver().query(uri, projection, null, null, CalendarContract.Instances.BEGIN + " ASC");
        try {
            if (cur != null && cur.moveToFirst()) {
                for (int i = 0; i < cur.getCount(); i++) {
                    JSONObject event = getEventDetails(cur);
                    // All-day bounds are written in UTC but parsed back in the default zone, so
                    // this compares wall-clock values. At UTC+2, T00:00:00 parses to two hours
                    // before the stored instant. An all-day event is kept if the window start is
                    // in [start, end) or its start is in [windowStart, windowEnd); timed events
                    // are always kept.
                    if (event.length() > 0 && event.getBoolean("isAllDay")) {
                        long startDate, endDate;
                        startDate = getDate(event.getString("startDate"));
                        endDate = getDate(event.getString("endDate"));
                        if ((startTimeMillis >= startDate && startTimeMillis < endDate) ||
                                (startDate >= startTimeMillis && startDate < endTimeMillis)) {
                            events.put(event);
                        }
                    } else {
                        events.put(event);
                    }
                    cur.moveToNext();
                }
            }
        } finally {
            if (cur != null) cur.close();
        }
        response.put("events", events);
        return response;
    }

    public void sendAlertEvents(String alarmTimeMillis) throws JSONException {
        Cursor cur = mContext.getContentResolver().query(CalendarContract.CalendarAlerts.CONTENT_URI_BY_INSTANCE, projection, "alarmTime=?", new String[]{alarmTimeMillis}, null);
        try {
            if (cur != null && cur.moveToFirst()) {
                for (int i = 0; i < cur.getCount(); i++) {
                    JSONObject notification = new JSONObject();
                    JSONObject notificationData = new JSONObject();
                    JSONObject event = getEventDetails(cur);
                    notificationData.put("absoluteDate", event.get("startDate"));
                    // Offset is the instance begin minus the alarm time, in ms: a begin 1,800,000
                    // ms after the alarm gives 1800000, an alert half an hour ahead.
                    notificationData.put("offsetFromEvent", Long.parseLong(cur.getString(3)) - Long.parseLong(alarmTimeMillis));
                    notificationData.put("event", event);
                    notification.put("data", notificationData);
                    notification.put("type", "calendarAlert");
                    MipRequest mipRequest = new MipRequest(-1, "POST", "/hap/api/1.0/calendar/alert", null, MessageUtils.jsonContentTypeHeaders(), notification.toString().getBytes());
                    A.getInstance().hmiAppManager.sendNotification(mipRequest.toJson());
                    cur.moveToNext();
                }
            }
        } finally {
            if (cur != null) cur.close();
        }
    }

    private JSONObject getEventDetails(Cursor cur) throws JSONException {
        JSONObject json = new JSONObject();
        // UTC formatting keeps all-day midnight bounds printing as T00:00:00 rather than shifting
        // by the device zone offset.
        if ("1".equals(cur.getString(7))) { // All Day event
            json.put("startDate", getUTCDate(Long.parseLong(cur.getString(3))));
            json.put("endDate", getUTCDate(Long.parseLong(cur.getString(4))));
        } else {
            json.put("startDate", getDate(Long.parseLong(cur.getString(3))));
            json.put("endDate", getDate(Long.parseLong(cur.getString(4))));
        }
        json.put("identifier", cur.getString(0));        /* Event ID */
        json.put("title", cur.getString(1));        /* Title */
        json.put("description", cur.getString(2));        /* Description */
        json.put("organizer", cur.getString(5)); /* Organizer */
        json.put("location", cur.getString(6)); /* Event Location */
        boolean isAllDay = "1".equals(cur.getString(7));
        json.put("isAllDay", isAllDay);
        // The status code picks an EventStatus by ordinal, so 1 gives "confirmed"; a code outside
        // 0..2 throws ArrayIndexOutOfBoundsException.
        json.put("status", EventStatus.values()[cur.getInt(8)].name().toLowerCase());
        return json;
    }

    private String getDate(long milliSeconds) {
        // Local time with no zone suffix; a new formatter per call means no SimpleDateFormat is
        // shared between threads.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter.format(new Date(milliSeconds));
    }

    private String getUTCDate(long milliSeconds) {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(milliSeconds));
    }

    /**
     * Inverse of getDate(long) in the default zone; a string of another shape throws
     * ParseException out of getEvents.
     */
    private long getDate(String dateTime) throws ParseException {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter.parse(dateTime).getTime();
    }

    /**
     * The constant order must match the provider status codes 0, 1 and 2, because getEventDetails
     * maps the code by ordinal.
     */
    enum EventStatus {
        /**
         * Indicates a tentative event.
         */
        TENTATIVE,

        /**
         * Indicates a confirmed event.
         */
        CONFIRMED,

        /**
         * Indicates that the event is cancelled.
         */
        CANCELED
    }
}

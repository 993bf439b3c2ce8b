/*
 * Stand-in for the phone's calendar provider (authority com.android.calendar): keeps events and
 * their alerts in SQLite and answers the queries the app makes, the instances of a time range
 * (Instances.CONTENT_URI/<begin>/<end>) and the alerts by instance (CalendarAlerts.CONTENT_URI_BY_INSTANCE).
 * Events do not repeat here, so each event is one instance.
 */
package com.valmelia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.List;

public final class CalendarProviderStandIn extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Events are kept in memory only, unlike on a phone, where the provider stores them on
        // disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE events(_id INTEGER PRIMARY KEY, title TEXT, description TEXT, dtstart INTEGER,"
                + " dtend INTEGER, organizer TEXT, eventLocation TEXT, allDay INTEGER DEFAULT 0, eventStatus INTEGER)");
        db.execSQL("CREATE TABLE alerts(_id INTEGER PRIMARY KEY, event_id INTEGER, begin INTEGER, end INTEGER,"
                + " alarmTime INTEGER, state INTEGER DEFAULT 0, minutes INTEGER)");
        db.execSQL("CREATE VIEW instances AS SELECT _id, _id AS event_id, title, description, dtstart AS begin,"
                + " dtend AS end, organizer, eventLocation, allDay, eventStatus FROM events");
        db.execSQL("CREATE VIEW alerts_by_instance AS SELECT a._id, a.event_id, i.title, i.description, a.begin,"
                + " a.end, i.organizer, i.eventLocation, i.allDay, i.eventStatus, a.alarmTime, a.state, a.minutes"
                + " FROM alerts a JOIN instances i ON i.event_id = a.event_id AND i.begin = a.begin");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Any URI not under /calendar_alerts stores an event, where the platform provider rejects
        // unknown URIs.
        String table = uri.getPath().startsWith("/calendar_alerts") ? "alerts" : "events";
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (uri.equals(CalendarContract.CalendarAlerts.CONTENT_URI_BY_INSTANCE)) {
            return db.query("alerts_by_instance", projection, selection, selectionArgs, null, null, sortOrder);
        }
        if (path.size() == 4 && path.get(0).equals("instances") && path.get(1).equals("when")) {
            String overlap = "begin < " + Long.parseLong(path.get(3)) + " AND end > " + Long.parseLong(path.get(2));
            return db.query("instances", projection, selection == null ? overlap : "(" + selection + ") AND " + overlap,
                    selectionArgs, null, null, sortOrder);
        }
        throw new IllegalArgumentException("unknown URI " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The platform provider updates events and alerts; this stub throws on every update and
        // delete.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

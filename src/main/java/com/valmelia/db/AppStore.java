package com.valmelia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valmelia.hap.MetaApp;
import com.valmelia.upload.PendingUpload;

import java.util.ArrayList;

/**
 * Manages the local SQLite database holding the apps and the pending uploads.
 */
public final class AppStore {

    private static final String TABLE = "apps";
    private static final String COL_ID = "_id";

    /** ID column only. */
    private static final String[] ID_COLUMN = new String[] { COL_ID };

    /** Columns used when fetching from the retry table. */
    public static final String[] PENDING_COLUMNS = new String[] { "filename", "url", "failure", "attempts" };

    private AppDatabaseHelper dbHelper;
    public SQLiteDatabase database;

    /**
     * Opens the database right away, which creates or upgrades it on first use.
     */
    public AppStore(final Context context) {
        dbHelper = new AppDatabaseHelper(this, context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Set the is_on flag of an app.
     * @param id  The app's ID.
     * @param value  The new value of the flag.
     */
    public final void setAppOn(final long id, boolean value) {

        final int flag = value ? 1 : 0;
        final ContentValues values = new ContentValues();
        values.put("is_on", flag);
        // The id is a long concatenated into the SQL, so no quoting is needed.
        final String whereClause = "_id = " + id;
        database.update(TABLE, values, whereClause, null);
    }

    /** Fetch all records from the apps table. */
    public final Cursor queryAll() {
        final String orderBy = "appDisplayOrder";
        // Results are sorted by appDisplayOrder; rows where it is null come first in SQLite's
        // ordering.
        return database.query(TABLE, null, null, null, null, null, orderBy);
    }

    /** Fetch a list of all existing apps from the SQLite database. */
    public final ArrayList<MetaApp> getAllApps() {
        final Cursor cursor = queryAll();
        // Sizing the list from getCount runs the query up front.
        final ArrayList<MetaApp> apps = new ArrayList<MetaApp>(cursor.getCount());
        while (cursor.moveToNext()) {   // Converts each record into a MetaApp object.
            apps.add(appFromCursor(cursor));
        }
        cursor.close();
        return apps;
    }

    /** Fetch a specific app from the SQLite database. */
    public final MetaApp getApp(final long appId) {
        final String whereClause = COL_ID + " = " + appId;
        final Cursor cursor = database.query(TABLE, null, whereClause, null, null, null, null);
        MetaApp app = null;
        // Returns null when no row has this id.
        if (cursor.moveToFirst()) {
            app = appFromCursor(cursor);
        }
        cursor.close();
        return app;
    }


    /** Delete an app from the apps table. */
    public final void delApp(final long id) {
        database.delete(TABLE, COL_ID + " = ?", new String[] { String.valueOf(id) });
    }

    /** Store an app as the backend lists it, at the given display position; a known app keeps its is_on flag. */
    public final void updateApp(final MetaApp app, final int order) {
        final ContentValues values = new ContentValues();
        values.put("appName", app.name);
        values.put("appDisplayName", app.nameDisp);
        values.put("companyName", app.company);
        values.put("downloadUrls", app.downloadUrls);
        values.put("iconURL", app.urlDownIcon);
        values.put("description", app.description);
        values.put("subscriptionTypeId", app.subscriptionTypeId);
        values.put("appStoreCommandMap", app.appStoreCommandMap);
        values.put("downloadApp", app.hasNomadic ? 1 : 0);
        values.put("appLogin", app.needLogin ? 1 : 0);
        values.put("appDisplayOrder", order);
        final String[] args = new String[] { String.valueOf(app.id) };
        if (database.update(TABLE, values, COL_ID + " = ?", args) == 0) {
            values.put(COL_ID, app.id);
            values.put("is_on", app.isOn ? 1 : 0);
            database.insert(TABLE, null, values);
        }
    }

    /** Helper method to convert a record from the apps table into a MetaApp object. */
    public final static MetaApp appFromCursor(final Cursor cursor) {
        return new MetaApp(
                cursor.getLong(cursor.getColumnIndex(COL_ID)),
                cursor.getString(cursor.getColumnIndex("appName")),
                cursor.getString(cursor.getColumnIndex("appDisplayName")),
                cursor.getString(cursor.getColumnIndex("companyName")),
                cursor.getString(cursor.getColumnIndex("downloadUrls")),
                cursor.getString(cursor.getColumnIndex("iconURL")),
                cursor.getString(cursor.getColumnIndex("description")),
                cursor.getInt(cursor.getColumnIndex("subscriptionTypeId")),
                cursor.getString(cursor.getColumnIndex("appStoreCommandMap")),
                cursor.getInt(cursor.getColumnIndex("downloadApp")) != 0,
                cursor.getInt(cursor.getColumnIndex("appLogin")) != 0,
                cursor.getInt(cursor.getColumnIndex("is_on")) != 0
        );
    }

    /** Helper method to convert a record from a database into a PendingUpload object. */
    public final static PendingUpload pendingFromCursor(final Cursor cursor) {
        return new PendingUpload(cursor.getString(cursor.getColumnIndex("filename")),
                cursor.getString(cursor.getColumnIndex("url")),
                cursor.getString(cursor.getColumnIndex("failure")),
                cursor.getInt(cursor.getColumnIndex("attempts")));
    }

    /** Save a pending upload to the table with an appropriate increment to the retry count. */
    public final void recordPendingUpload(final String fileName, final String url, final String failure) {
        final String[] args = new String[] { fileName };
        // Uses the filename as the key; if duplicate rows exist, only the first one is read.
        final Cursor cursor = database.query("pendinguploads", PENDING_COLUMNS, "filename=?", args, null, null, null);
        PendingUpload upload = null;
        // The indexes 0 to 3 follow the order of PENDING_COLUMNS.
        if (cursor != null && cursor.moveToFirst()) {
            upload = new PendingUpload(cursor.getString(0), cursor.getString(1),
                    cursor.getString(2), cursor.getInt(3));
        }
        if (cursor != null) {
            cursor.close();
        }

        final ContentValues values = new ContentValues();
        // A first failure inserts a row with attempts = 1.
        if (upload == null) {
            values.put("filename", fileName);
            values.put("url", url);
            values.put("failure", failure);
            values.put("attempts", 1);
            database.insert("pendinguploads", null, values);
        } else {
            // A repeat failure only increments attempts, leaving the stored url and failure text
            // unchanged; 3 becomes 4.
            values.put("attempts", upload.retryCount + 1);
            database.update("pendinguploads", values, "filename=?", new String[] { fileName });
        }
    }
}

package com.valmelia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Helper class to manage a SQLite database being used to hold meta data about apps. */
final class AppDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Back reference to the store that owns this helper.
     */
    final AppStore store;

    public AppDatabaseHelper(AppStore store, Context context) {
        // Schema version 10; raising it triggers onUpgrade, which wipes all data.
        super(context, "apps.db", null, 10);
        this.store = store;
    }

    /** Called when the database is created for the first time. This is where the
     *  creation of tables and the initial population of the tables should happen.
     *  @param db The database.
     */
    @Override
    public final void onCreate(final SQLiteDatabase db) {
        createTables(db);
    }

    /** Called whenever newVersion != oldVersion.
     *  Here we just drop and recreate all the tables.
     *  @param db  The database.
     *  @param oldVersion The old database version.
     *  @param newVersion The new database version.
     */
    @Override
    public final void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS apps");
        db.execSQL("DROP TABLE IF EXISTS pendinguploads");
        createTables(db);
    }

    /** Creates the apps table and the pendinguploads table.
     *  @param db  The database.
     */
    private static void createTables(final SQLiteDatabase db) {
       
        // Column names must match those read in AppStore.appFromCursor and the ordering column
        // used by queryAll.
        db.execSQL("CREATE TABLE apps(_id INTEGER PRIMARY KEY, appName TEXT, appDisplayName TEXT, "
                + "companyName TEXT, downloadUrls TEXT, iconURL TEXT, description TEXT, "
                + "subscriptionTypeId INTEGER, appStoreCommandMap TEXT, downloadApp INTEGER, "
                + "appLogin INTEGER, is_on INTEGER,appDisplayOrder INTEGER)");

        // There is no key or unique constraint, so uniqueness of filename depends on
        // recordPendingUpload.
        db.execSQL("CREATE TABLE pendinguploads(filename TEXT, url TEXT, failure TEXT, attempts INTEGER)");
    }

}

/*
 * Defines the PhotoForLocation table: its column names, a CREATE statement with an autoincrement
 * id and four not-null columns, and static onCreate and onUpgrade hooks that DatabaseHelper calls.
 * An upgrade logs a warning, drops the table and creates it again, so any version change leaves it
 * empty.
 */
package com.gartator.racingelements.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class PhotoForLocationTable {
    public static final String TABLE_PHOTO_FOR_LOCATION = "PhotoForLocation";

    /**
     * Autoincrement primary key. Inserts leave it out and read it back afterwards.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CITY_ID = "cityId";
    public static final String COLUMN_SESSION_ID = "sessionId";
    public static final String COLUMN_PHOTO_PACK_IMAGE_ID = "photoPackImageId";
    public static final String COLUMN_PHOTO_PACK_ID = "photoPackId";

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_PHOTO_FOR_LOCATION + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_CITY_ID + " integer not null, "
            + COLUMN_SESSION_ID + " varchar not null, "
            + COLUMN_PHOTO_PACK_IMAGE_ID + " integer not null,"
            + COLUMN_PHOTO_PACK_ID + " integer not null"
            + ");";

    // all columns
    public static final String[] allColumns = {
        COLUMN_ID, COLUMN_CITY_ID, COLUMN_SESSION_ID, COLUMN_PHOTO_PACK_IMAGE_ID, COLUMN_PHOTO_PACK_ID
    };

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(PhotoForLocationTable.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // IF EXISTS lets the drop succeed even when the table was never created. onCreate then
        // rebuilds the table empty.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTO_FOR_LOCATION);
        onCreate(database);
    }
}

/*
 * Holds the PhotoQueue table and column names and its create statement. onCreate builds the table,
 * and onUpgrade drops and rebuilds it, so queued rows do not survive any upgrade.
 */
package com.gartator.racingelements.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class PhotoQueueTable {

    public static final String TABLE_PHOTO_QUEUE = "PhotoQueue";

    public static final String COLUMN_PHOTO_PACK_IMAGE_ID = "photoPackImageId";
    public static final String COLUMN_PHOTO_PACK_ID = "photoPackId";
    public static final String COLUMN_WEATHER = "weather";
    public static final String COLUMN_ORDINAL = "ordinal";

    public static final String[] allColumns = {COLUMN_PHOTO_PACK_IMAGE_ID, COLUMN_PHOTO_PACK_ID, COLUMN_WEATHER, COLUMN_ORDINAL};


    /**
     * There is no primary key or unique constraint, so duplicate rows for one image are allowed.
     * The data source identifies rows by photoPackImageId.
     */
    private static final String DATABASE_CREATE = "create table " + TABLE_PHOTO_QUEUE + "(" +
            COLUMN_PHOTO_PACK_IMAGE_ID + " integer not null," +
            COLUMN_PHOTO_PACK_ID + " integer not null, " +
            COLUMN_WEATHER + " varchar not null, " +
            COLUMN_ORDINAL + " integer not null" +
            ");";


    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * The version numbers are only logged. Any upgrade drops the table, whatever the versions.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        Log.w(PhotoQueueTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTO_QUEUE);
        onCreate(database);
    }
}

/*
 * Holds the SavedLocation table and column names and its create statement. onCreate builds the
 * table and seeds two default cities. onUpgrade drops and rebuilds the table, which discards the
 * user's list and restores only the two defaults.
 */
package com.gartator.racingelements.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SavedLocationTable {

    public static final String TABLE_SAVED_LOCATION = "SavedLocation";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CITY_ID = "cityId";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ORDINAL = "ordinal";

    public static final String[] allColumns = {COLUMN_ID, COLUMN_CITY_ID, COLUMN_NAME, COLUMN_ORDINAL};

    /**
     * The seed rows use ordinals 0 and 1. On a fresh table, listSortedCities returns them in that
     * order and getMaxOrdinals returns 1.
     */
    private static final String INSERT_SAN_FRANCISCO = "INSERT INTO SavedLocation (cityId, name, ordinal) VALUES (5391959, 'San Francisco', 0)";
    private static final String INSERT_PARIS = "INSERT INTO SavedLocation (cityId, name, ordinal) VALUES (2988507, 'Paris', 1);";


    /**
     * With AUTOINCREMENT, SQLite does not reuse the _id of a deleted row.
     */
    private static final String DATABASE_CREATE = "create table " + TABLE_SAVED_LOCATION + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_CITY_ID + " integer not null, " +
            COLUMN_NAME + " varchar not null, " +
            COLUMN_ORDINAL + " integer not null" +
            ");";


    public static void onCreate(SQLiteDatabase database) {
        // The table must exist before the seed inserts run.
        database.execSQL(DATABASE_CREATE);
        database.execSQL(INSERT_SAN_FRANCISCO);
        database.execSQL(INSERT_PARIS);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        Log.w(SavedLocationTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_SAVED_LOCATION);
        onCreate(database);
    }
}

/*
 * Holds the WeatherCache table and column names and its create statement. onCreate builds the
 * table, and onUpgrade drops and rebuilds it, which discards all cached responses.
 */
package com.gartator.racingelements.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class WeatherCacheTable {

    public static final String TABLE_WEATHER_CACHE = "WeatherCache";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CITY_ID = "cityId";
    public static final String COLUMN_RESPONSE_DATE = "responseDate";
    public static final String COLUMN_WEATHER_TYPE = "weatherType";
    public static final String COLUMN_RESPONSE_JSON = "responseJSON";

    /**
     * This order differs from the column order in the create statement. That does not matter,
     * because the data source reads columns by name.
     */
    public static final String[] allColumns = {COLUMN_ID, COLUMN_CITY_ID, COLUMN_RESPONSE_DATE, COLUMN_RESPONSE_JSON, COLUMN_WEATHER_TYPE};


    /**
     * There is no unique constraint on the cityId and weatherType pair, so the table can hold
     * several rows for the same city and kind.
     */
    private static final String DATABASE_CREATE = "create table " + TABLE_WEATHER_CACHE + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_CITY_ID + " integer not null, " +
            COLUMN_RESPONSE_DATE + " integer not null," +
            COLUMN_RESPONSE_JSON + " text not null," +
            COLUMN_WEATHER_TYPE + " integer not null" +
            ");";


    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * The versions are only logged. Every upgrade drops the table and rebuilds it empty.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        Log.w(WeatherCacheTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_WEATHER_CACHE);
        onCreate(database);
    }
}

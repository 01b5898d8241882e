/*
 * Caches weather responses as JSON text, keyed by city and response kind and stamped with a
 * response date. findByCityId looks up one entry for a city and WeatherType. insert stores a row
 * and reads it back with its generated _id, and delete removes a row by _id. There is no update,
 * so a cached row changes only by deleting it and inserting a new one. All methods use the
 * database handle taken from BaseApplication in the constructor, or the one from open.
 */
package com.gartator.racingelements.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selvilor.racingelements.BaseApplication;

public class WeatherCacheDataSource {

    /**
     * These numbers are what the weatherType column holds, for example DAILY_FORECAST is stored as
     * 2. Renumbering them would make existing rows match the wrong kind.
     */
    public static enum WeatherType {
        CURRENT(0), THREE_HOUR_FORECAST(1), DAILY_FORECAST(2), GP_SCHEDULE(3);

        private final int id;
        WeatherType(int id) { this.id = id; }
        public int getValue() { return id; }
    }

    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public WeatherCacheDataSource() {
        dbHelper = BaseApplication.getInstance().getWritableDatabaseHelper();
        database = BaseApplication.getInstance().getWritableDb();
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public WeatherCache insert(WeatherCache newRecord)
    {
        ContentValues	values;
        long 			insertId;
        values = getValuesFromObject(newRecord);
        insertId = database.insert(WeatherCacheTable.TABLE_WEATHER_CACHE, null, values);

        // The row is read back by its generated id, so the returned copy carries _id.
        Cursor cursor = database.query(WeatherCacheTable.TABLE_WEATHER_CACHE,
                WeatherCacheTable.allColumns, WeatherCacheTable.COLUMN_ID + " = " + insertId, null,
                null, null, null);

        cursor.moveToFirst();
        WeatherCache cache = cursorToObject(cursor);

        cursor.close();


        return cache;
    }

    public void delete(WeatherCache row)
    {
        long id = row.getId();
        database.delete(WeatherCacheTable.TABLE_WEATHER_CACHE, WeatherCacheTable.COLUMN_ID + " = " + id, null);
    }

    public WeatherCache findByCityId(int cityId, WeatherType type)
    {
        WeatherCache cache;
        // Both city and kind must match. With no ORDER BY, the row returned when several match is
        // not defined.
        Cursor cursor = database.query(WeatherCacheTable.TABLE_WEATHER_CACHE,
                WeatherCacheTable.allColumns,
                "" + WeatherCacheTable.COLUMN_CITY_ID + " = " + cityId +
                    " AND " +
                        WeatherCacheTable.COLUMN_WEATHER_TYPE + " = " + type.getValue(),
                null,
                null, null, null);

        int count = cursor.getCount();
        cache = null;
        if (count > 0) {
            cursor.moveToFirst();
            cache = cursorToObject(cursor);
        }

        cursor.close();

        return cache;
    }

    private ContentValues getValuesFromObject(WeatherCache obj)
    {
        ContentValues values = new ContentValues();
        values.put(WeatherCacheTable.COLUMN_CITY_ID, obj.getCityId());
        values.put(WeatherCacheTable.COLUMN_RESPONSE_DATE, obj.getResponseDate());
        values.put(WeatherCacheTable.COLUMN_RESPONSE_JSON, obj.getResponseJSON());
        // Stored as the object's number. findByCityId compares it with WeatherType.getValue, so
        // this number must use the enum's ids.
        values.put(WeatherCacheTable.COLUMN_WEATHER_TYPE, obj.getWeatherType());

        return values;
    }

    private WeatherCache cursorToObject(Cursor cursor)
    {
        WeatherCache cache = new WeatherCache();

        cache.setId(cursor.getLong(cursor.getColumnIndex(WeatherCacheTable.COLUMN_ID)));
        cache.setCityId(cursor.getLong(cursor.getColumnIndex(WeatherCacheTable.COLUMN_CITY_ID)));
        cache.setResponseDate(cursor.getLong(cursor.getColumnIndex(WeatherCacheTable.COLUMN_RESPONSE_DATE)));
        cache.setResponseJSON(cursor.getString(cursor.getColumnIndex(WeatherCacheTable.COLUMN_RESPONSE_JSON)));
        cache.setWeatherType(cursor.getLong(cursor.getColumnIndex(WeatherCacheTable.COLUMN_WEATHER_TYPE)));
        return cache;
    }

}

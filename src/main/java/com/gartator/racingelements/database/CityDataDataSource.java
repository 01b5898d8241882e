/*
 * Reads city rows from the read-only database. findByCityId fetches one row by id,
 * findByQueryString does a prefix search on the search-string column, and both turn rows into
 * CityData through cursorToObject. The helper and an already-open database are taken from
 * BaseApplication.getInstance() at construction, so queries work without calling open(). open()
 * only replaces the handle with the helper's readable database, and close() closes the helper.
 */
package com.gartator.racingelements.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selvilor.racingelements.BaseApplication;

import java.util.ArrayList;

public class CityDataDataSource {
    private ReadOnlyDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public CityDataDataSource() {
        dbHelper = BaseApplication.getInstance().getReadOnlyDatabaseHelper();
        database = BaseApplication.getInstance().getReadOnlyDb();
    }

    public void open() throws SQLException {
        database = dbHelper.getReadableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * The WHERE clause is built by concatenating the numeric id. Returns null when no row matches;
     * when several rows match, only the first cursor row is used.
     */
    public CityData findByCityId(long cityId) {
        String selectClause = CityDataTable.COLUMN_CITY_ID + " = " + cityId;

        Cursor cursor = database.query(CityDataTable.TABLE_CITY_DATA,
                CityDataTable.allColumns, selectClause, null, null, null, null);

        CityData result = null;

        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursorToObject(cursor);
        }

        // make sure to close the cursor
        cursor.close();
        return result;
    }

    public ArrayList<CityData> findByQueryString(String queryString) {
        String select = "SELECT * FROM " + CityDataTable.TABLE_CITY_DATA + " WHERE ";
        String whereColumn = CityDataTable.COLUMN_SEARCH_STRING+" like ";

        // Spaces are removed and a trailing % is added, so "new york" becomes the LIKE pattern
        // 'newyork%' once cstrSQL quotes it. This matches search strings that start with that
        // text.
        String cleanString = queryString.replace(" ", "") + "%";
        // Results are ordered by name and capped at 100 rows. An empty list, never null, is
        // returned when nothing matches.
        Cursor cursor = database.rawQuery(select + whereColumn + DatabaseHelper.cstrSQL(cleanString) + " ORDER BY " + CityDataTable.COLUMN_NAME + " ASC LIMIT 100", null);

        ArrayList<CityData> results = new ArrayList<CityData>();

        if(cursor.getCount()>0) {

            cursor.moveToFirst();
            for(int x = 0; x < cursor.getCount(); x++) {
                results.add(cursorToObject(cursor));
                cursor.moveToNext();
            }
        }


        // make sure to close the cursor
        cursor.close();
        return results;
    }

    /**
     * Columns are read by name, so any cursor holding the five CityData columns works, whatever
     * their order. The search-string column is not read.
     */
    public CityData cursorToObject(Cursor cursor) {
        CityData data = new CityData();
        data.setCityId(cursor.getLong(cursor.getColumnIndex(CityDataTable.COLUMN_CITY_ID)));
        data.setName(cursor.getString(cursor.getColumnIndex(CityDataTable.COLUMN_NAME)));
        data.setState(cursor.getString(cursor.getColumnIndex(CityDataTable.COLUMN_STATE)));
        data.setCountryCode(cursor.getString(cursor.getColumnIndex(CityDataTable.COLUMN_COUNTRY_CODE)));
        data.setTimezone(cursor.getString(cursor.getColumnIndex(CityDataTable.COLUMN_TIMEZONE)));
        return data;
    }
}

/*
 * Manages the user's saved cities in the SavedLocation table, where ordinal gives the display
 * order. insert writes a row and reads it back by its generated _id. listSortedCities returns all
 * rows ordered by ordinal. getMaxOrdinals reports the highest ordinal, or -1 when the table is
 * empty. updateOrdinalForSavedLocation moves one row to a new position. Every method uses the
 * database handle taken from BaseApplication in the constructor, or the one from open.
 */
package com.gartator.racingelements.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selvilor.racingelements.BaseApplication;

import java.util.ArrayList;

public class SavedLocationDataSource {

    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public SavedLocationDataSource() {
        dbHelper = BaseApplication.getInstance().getWritableDatabaseHelper();
        database = BaseApplication.getInstance().getWritableDb();
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public SavedLocation insert(SavedLocation newRecord)
    {
        ContentValues	values;
        long 			insertId;
        values = getValuesFromObject(newRecord);
        // The row is read back by the id SQLite assigned, so the returned object carries the
        // generated _id. The object passed in is left without it.
        insertId = database.insert(SavedLocationTable.TABLE_SAVED_LOCATION, null, values);

        Cursor cursor = database.query(SavedLocationTable.TABLE_SAVED_LOCATION,
                SavedLocationTable.allColumns, SavedLocationTable.COLUMN_ID + " = " + insertId, null,
                null, null, null);

        cursor.moveToFirst();
        SavedLocation singleLocation = cursorToObject(cursor);

        cursor.close();


        return singleLocation;
    }

    public void delete(SavedLocation row)
    {
        long id = row.getId();
        // Matches on _id only.
        database.delete(SavedLocationTable.TABLE_SAVED_LOCATION, SavedLocationTable.COLUMN_ID + " = " + id, null);
    }

    public void updateOrdinalForSavedLocation(int id, int ordinal) {
        // Table and column names are written out here rather than taken from SavedLocationTable.
        // Both values are ints concatenated into the statement.
        database.execSQL("UPDATE SavedLocation SET ordinal = " + ordinal + " WHERE _id = " + id);
    }

    public SavedLocation findByCityId(int cityId)
    {
        // cityId has no unique constraint. When several rows match, the first row of an unordered
        // result is returned.
        Cursor cursor = database.query(SavedLocationTable.TABLE_SAVED_LOCATION,
                SavedLocationTable.allColumns, SavedLocationTable.COLUMN_CITY_ID + " = " + cityId, null,
                null, null, null);

        int count = cursor.getCount();

        SavedLocation location = null;
        if (count > 0) {
            cursor.moveToFirst();
            location = cursorToObject(cursor);
        }

        cursor.close();

        return location;
    }

    public int getMaxOrdinals()
    {
        // IFNULL turns the NULL from an empty table into -1. For example, ordinals 0 and 1 give 1,
        // and an empty table gives -1, so max + 1 gives the next free position.
        String query = "SELECT IFNULL(MAX(ordinal),-1) AS maxOrdinal FROM SavedLocation";

        long value = DatabaseUtils.longForQuery(database, query, null);

        // longForQuery reads the first column of the first row, and the value is narrowed to int.
        return (int)value;
    }

    public ArrayList<SavedLocation> listSortedCities()
    {
        ArrayList<SavedLocation>	results;
        Cursor cursor;
        results = new ArrayList<SavedLocation>();
        // SELECT * is used here, which still works with cursorToObject because it looks up columns
        // by name.
        cursor = database.rawQuery("SELECT * FROM " + SavedLocationTable.TABLE_SAVED_LOCATION + " ORDER BY ordinal", null);
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();

            for (int x=0;x<cursor.getCount();x++)
            {
                SavedLocation sl = cursorToObject(cursor);
                results.add(sl);
                cursor.moveToNext();
            }
        }

        cursor.close();

        return results;
    }

    private ContentValues getValuesFromObject(SavedLocation obj)
    {
        ContentValues values = new ContentValues();
        // _id is left out so that AUTOINCREMENT assigns it.
        values.put(SavedLocationTable.COLUMN_CITY_ID, obj.getCityId());
        values.put(SavedLocationTable.COLUMN_NAME, obj.getName());
        values.put(SavedLocationTable.COLUMN_ORDINAL, obj.getOrdinal());
        return values;
    }

    private SavedLocation cursorToObject(Cursor cursor)
    {
        SavedLocation data;
        data = new SavedLocation();
        data.setId(cursor.getLong(cursor.getColumnIndex(SavedLocationTable.COLUMN_ID)));
        data.setCityId(cursor.getLong(cursor.getColumnIndex(SavedLocationTable.COLUMN_CITY_ID)));
        data.setName(cursor.getString(cursor.getColumnIndex(SavedLocationTable.COLUMN_NAME)));
        data.setOrdinal(cursor.getLong(cursor.getColumnIndex(SavedLocationTable.COLUMN_ORDINAL)));
        return data;
    }

}

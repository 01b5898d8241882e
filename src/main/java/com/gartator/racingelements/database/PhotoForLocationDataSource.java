/*
 * Reads and writes PhotoForLocation rows in the writable database. insert stores an object and
 * reads the new row back, so the caller gets the database-assigned id. delete removes a row by id,
 * and findPhotoForCityId looks a row up by city. getValuesFromObject and cursorToObject convert
 * between objects and columns. The helper and an open database are taken from BaseApplication at
 * construction, so open() is only needed to refresh the handle.
 */
package com.gartator.racingelements.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selvilor.racingelements.BaseApplication;

public class PhotoForLocationDataSource {
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public PhotoForLocationDataSource() {
        dbHelper = BaseApplication.getInstance().getWritableDatabaseHelper();
        database = BaseApplication.getInstance().getWritableDb();
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public PhotoForLocation insert(PhotoForLocation newRecord) {
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails. The id column
        // is left out of the values so autoincrement supplies it.
        long insertId = database.insert(PhotoForLocationTable.TABLE_PHOTO_FOR_LOCATION, null,
                getValuesFromObject(newRecord));
        // Re-reading the row returns the stored values together with the generated id; for
        // example, insertId 7 gives WHERE id = 7.
        Cursor cursor = database.query(PhotoForLocationTable.TABLE_PHOTO_FOR_LOCATION,
                PhotoForLocationTable.allColumns, PhotoForLocationTable.COLUMN_ID + " = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        PhotoForLocation location = cursorToObject(cursor);
        cursor.close();
        return location;
    }

    /**
     * Only the id of row is used, so its other fields may differ from the stored row. If no row
     * has that id, nothing is deleted.
     */
    public void delete(PhotoForLocation row) {
        long id = row.getId();
        database.delete(PhotoForLocationTable.TABLE_PHOTO_FOR_LOCATION, PhotoForLocationTable.COLUMN_ID + " = " + id, null);
    }

    /**
     * Returns null when the city has no row. If several rows share the city id, only the first row
     * the cursor returns is used.
     */
    public PhotoForLocation findPhotoForCityId(long cityId) {
        Cursor cursor = database.query(PhotoForLocationTable.TABLE_PHOTO_FOR_LOCATION,
                PhotoForLocationTable.allColumns, PhotoForLocationTable.COLUMN_CITY_ID + " = " + cityId, null,
                null, null, null);
        PhotoForLocation result = null;
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursorToObject(cursor);
        }
        cursor.close();
        return result;
    }

    private ContentValues getValuesFromObject(PhotoForLocation obj) {
        ContentValues values = new ContentValues();
        values.put(PhotoForLocationTable.COLUMN_CITY_ID, obj.getCityId());
        values.put(PhotoForLocationTable.COLUMN_SESSION_ID, obj.getSessionId());
        values.put(PhotoForLocationTable.COLUMN_PHOTO_PACK_IMAGE_ID, obj.getPhotoPackImageId());
        values.put(PhotoForLocationTable.COLUMN_PHOTO_PACK_ID, obj.getPhotoPackId());
        return values;
    }

    /**
     * Expects a cursor positioned on a row that contains all five columns named in allColumns.
     */
    private PhotoForLocation cursorToObject(Cursor cursor) {
        PhotoForLocation data = new PhotoForLocation();
        data.setId(cursor.getLong(cursor.getColumnIndex(PhotoForLocationTable.COLUMN_ID)));
        data.setCityId(cursor.getLong(cursor.getColumnIndex(PhotoForLocationTable.COLUMN_CITY_ID)));
        data.setSessionId(cursor.getString(cursor.getColumnIndex(PhotoForLocationTable.COLUMN_SESSION_ID)));
        data.setPhotoPackImageId(cursor.getLong(cursor.getColumnIndex(PhotoForLocationTable.COLUMN_PHOTO_PACK_IMAGE_ID)));
        data.setPhotoPackId(cursor.getLong(cursor.getColumnIndex(PhotoForLocationTable.COLUMN_PHOTO_PACK_ID)));
        return data;
    }
}

/*
 * Loads photo packs from the read-only database. sortedPhotoPacks joins packs to their images to
 * count them, orders the packs by ordinal and can leave out free packs. freePhotoPack returns a
 * pack flagged as free. cursorToObject turns rows into PhotoPack and reads imageCount only when
 * the column exists. Both queries go through getDatabase, which refetches the handle from
 * BaseApplication if it is null.
 */
package com.gartator.racingelements.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selvilor.racingelements.BaseApplication;

import java.util.ArrayList;

public class PhotoPackDataSource {

    private ReadOnlyDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public PhotoPackDataSource() {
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
     * Takes the read-only database on first use when the field is null, so the queries still run
     * if the constructor received no database.
     */
    private SQLiteDatabase getDatabase() {
        if (database == null) {
            database = BaseApplication.getInstance().getReadOnlyDb();
        }
        return database;
    }

    public ArrayList<PhotoPack> sortedPhotoPacks(boolean includeFree) {
        // The INNER JOIN drops packs that have no images, and COUNT(*) per group gives each pack's
        // image count; a pack with 12 image rows yields imageCount 12. The GROUP BY lists each
        // pack column, so pp.* yields one row per pack.
        String selectClause = "SELECT pp.*, COUNT(*) AS imageCount " +
                " FROM  " + PhotoPackTable.TABLE_PHOTO_PACK + " AS pp " +
                " INNER JOIN " + PhotoPackImageTable.TABLE_PHOTO_PACK_IMAGE + " AS ppi " +
                " ON pp." + PhotoPackTable.COLUMN_PHOTO_PACK_ID + " = ppi." + PhotoPackImageTable.COLUMN_PHOTO_PACK_ID +
                " GROUP BY " +
                "pp." + PhotoPackTable.COLUMN_PHOTO_PACK_ID + ", " +
                "pp." + PhotoPackTable.COLUMN_TITLE + ", " +
                "pp." + PhotoPackTable.COLUMN_ORDINAL + ", " +
                "pp." + PhotoPackTable.COLUMN_COVER_IMAGE_NAME + ", " +
                "pp." + PhotoPackTable.COLUMN_IS_FREE + ", " +
                "pp." + PhotoPackTable.COLUMN_APPLE_PRODUCT_ID;

        selectClause += " ORDER BY pp."+ PhotoPackTable.COLUMN_ORDINAL;

        Cursor cursor = getDatabase().rawQuery(selectClause, null);
        ArrayList<PhotoPack> results = new ArrayList<PhotoPack>();
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            for(int x = 0; x < cursor.getCount(); x++) {
                PhotoPack pp = cursorToObject(cursor);
                // Non-free packs are always kept; free packs are kept only when includeFree is
                // true.
                if(pp.isFree() == false || (pp.isFree() == true && includeFree == true)) {
                    results.add(pp);
                }
                cursor.moveToNext();
            }
        }
        // make sure to close the cursor
        cursor.close();
        return results;
    }

    /**
     * Returns the first row with isFree = 1, or null if there is none. No image count is set,
     * because this query has no imageCount column.
     */
    public PhotoPack freePhotoPack() {
        String selectClause = "SELECT * FROM " + PhotoPackTable.TABLE_PHOTO_PACK + " WHERE " + PhotoPackTable.COLUMN_IS_FREE + " = 1";
        Cursor cursor = getDatabase().rawQuery(selectClause, null);
        PhotoPack freePack = null;
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            freePack = cursorToObject(cursor);
        }
        // make sure to close the cursor
        cursor.close();
        return freePack;
    }

    public PhotoPack cursorToObject(Cursor cursor) {
        PhotoPack item = new PhotoPack();
        item.setPhotoPackId(cursor.getLong(cursor.getColumnIndex(PhotoPackTable.COLUMN_PHOTO_PACK_ID)));
        item.setTitle(cursor.getString(cursor.getColumnIndex(PhotoPackTable.COLUMN_TITLE)));
        item.setOrdinal(cursor.getLong(cursor.getColumnIndex(PhotoPackTable.COLUMN_ORDINAL)));
        item.setCoverImageName(cursor.getString(cursor.getColumnIndex(PhotoPackTable.COLUMN_COVER_IMAGE_NAME)));
        // Any non-zero isFree value counts as free.
        item.setFree(cursor.getInt(cursor.getColumnIndex(PhotoPackTable.COLUMN_IS_FREE)) != 0 ? true : false);
        item.setAppleProductId(cursor.getString(cursor.getColumnIndex(PhotoPackTable.COLUMN_APPLE_PRODUCT_ID)));
        // getColumnIndex returns -1 for a missing column, so imageCount is read only from the
        // joined query.
        if(cursor.getColumnIndex("imageCount")>= 0) {
            item.setImageCount(cursor.getLong(cursor.getColumnIndex("imageCount")));
        }
        return item;
    }
}

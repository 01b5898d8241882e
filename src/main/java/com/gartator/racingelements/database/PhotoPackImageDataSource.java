/*
 * Reads images from the read-only database. findByImageId fetches one image by its image id,
 * imagesForPhotoPack lists every image of a pack, and both turn rows into PhotoPackImage through
 * cursorToObject. The helper and database are taken from BaseApplication at construction. open()
 * swaps in the helper's readable database, and close() closes the helper.
 */
package com.gartator.racingelements.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selvilor.racingelements.BaseApplication;

import java.util.ArrayList;

public class PhotoPackImageDataSource {
    private ReadOnlyDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public PhotoPackImageDataSource() {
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
     * Returns null when no image has this id. If several rows match, only the first one is used.
     */
    public PhotoPackImage findByImageId(long photoPackImageId) {
        Cursor cursor = database.query(PhotoPackImageTable.TABLE_PHOTO_PACK_IMAGE,
                PhotoPackImageTable.allColumns, PhotoPackImageTable.COLUMN_PHOTO_PACK_IMAGE_ID + " = " + photoPackImageId, null,
                null, null, null);
        PhotoPackImage result = null;
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursorToObject(cursor);
        }

        // make sure to close the cursor
        cursor.close();
        return result;
    }

    /**
     * No ORDER BY is given, so the list comes back in whatever order SQLite returns. A pack with
     * no images gives an empty list.
     */
    public ArrayList<PhotoPackImage> imagesForPhotoPack(long photoPackId) {
        String selectClause = PhotoPackImageTable.COLUMN_PHOTO_PACK_ID + " = " + photoPackId;
        Cursor cursor = database.query(PhotoPackImageTable.TABLE_PHOTO_PACK_IMAGE,
                PhotoPackImageTable.allColumns, selectClause, null,
                null, null, null);

        ArrayList<PhotoPackImage> results = new ArrayList<PhotoPackImage>();
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            // After moveToFirst, the loop runs getCount() times and moves one row each time, so it
            // visits every row once.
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
     * Each column is read by name, so the cursor must include every column in
     * PhotoPackImageTable.allColumns.
     */
    public PhotoPackImage cursorToObject(Cursor cursor) {
        PhotoPackImage item = new PhotoPackImage();

        item.setPhotoPackImageId(cursor.getLong(cursor.getColumnIndex(PhotoPackImageTable.COLUMN_PHOTO_PACK_IMAGE_ID)));
        item.setImageName(cursor.getString(cursor.getColumnIndex(PhotoPackImageTable.COLUMN_IMAGE_NAME)));
        item.setCaption(cursor.getString(cursor.getColumnIndex(PhotoPackImageTable.COLUMN_CAPTION)));
        item.setSummary(cursor.getString(cursor.getColumnIndex(PhotoPackImageTable.COLUMN_SUMMARY)));
        item.setiPhone4Center(cursor.getString(cursor.getColumnIndex(PhotoPackImageTable.COLUMN_IPHONE4_CENTER)));
        item.setiPhone5Center(cursor.getString(cursor.getColumnIndex(PhotoPackImageTable.COLUMN_IPHONE5_CENTER)));
        item.setPhotographer(cursor.getString(cursor.getColumnIndex(PhotoPackImageTable.COLUMN_PHOTOGRAPHER)));
        item.setWeather(cursor.getString(cursor.getColumnIndex(PhotoPackImageTable.COLUMN_WEATHER)));
        item.setPhotoPackId(cursor.getLong(cursor.getColumnIndex(PhotoPackImageTable.COLUMN_PHOTO_PACK_ID)));
        item.setWebPageUrl(cursor.getString(cursor.getColumnIndex(PhotoPackImageTable.COLUMN_WEB_PAGE_URL)));
        item.setImageUrl(cursor.getString(cursor.getColumnIndex(PhotoPackImageTable.COLUMN_IMAGE_URL)));
        item.setWikiUrl(cursor.getString(cursor.getColumnIndex(PhotoPackImageTable.COLUMN_WIKI_URL)));
        // Only a stored value of exactly 1 counts as true, unlike the non-zero test used for
        // PhotoPack.isFree, so a stored 2 reads as false.
        item.setBlackAndWhite(cursor.getInt(cursor.getColumnIndex(PhotoPackImageTable.COLUMN_IS_BLACK_AND_WHITE)) == 1 ? true : false);
        item.setBonus(cursor.getInt(cursor.getColumnIndex(PhotoPackImageTable.COLUMN_IS_BONUS)) == 1 ? true : false);
        return item;
    }
}

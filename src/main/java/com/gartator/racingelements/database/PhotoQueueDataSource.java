/*
 * Keeps a per-weather queue of photo-pack images in the PhotoQueue table.
 * reloadPhotoQueueForWeatherType fills the queue from two photo packs. It copies each image whose
 * weather matches and gives it a random ordinal from 0 to 100. dequeueRandomPhotoForWeatherType
 * reads the row with the lowest ordinal for a weather value and returns it without deleting it.
 * emptyPhotoQueue removes every row one at a time. All methods share the database handle taken
 * from BaseApplication in the constructor, and open replaces that handle with a fresh one from the
 * helper.
 */
package com.gartator.racingelements.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selvilor.racingelements.BaseApplication;

import java.util.ArrayList;
import java.util.Random;

public class PhotoQueueDataSource {

    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public PhotoQueueDataSource() {
        dbHelper = BaseApplication.getInstance().getWritableDatabaseHelper();
        database = BaseApplication.getInstance().getWritableDb();
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void emptyPhotoQueue()
    {
        // No selection, so the cursor holds every queued row across all weather types.
        Cursor cursor = database.query(PhotoQueueTable.TABLE_PHOTO_QUEUE,
                PhotoQueueTable.allColumns, null, null, null, null, null, null);

        int count = cursor.getCount();
        if (count > 0) {
            cursor.moveToFirst();

            // Each delete matches on photoPackImageId alone. If several rows share an image id,
            // the first delete removes all of them and the later deletes match nothing.
            for (int x=0;x<cursor.getCount();x++)
            {
                PhotoQueue newPhotoQueue = cursorToObject(cursor);
                delete(newPhotoQueue);
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    public PhotoQueue dequeueRandomPhotoForWeatherType(String weatherType)
    {
        // Ordering by ordinal with a limit of "1" returns only the lowest ordinal. For example,
        // with ordinals 57, 3 and 88 the row with 3 comes back. Rows with equal ordinals come back
        // in no fixed order.
        Cursor cursor = database.query(PhotoQueueTable.TABLE_PHOTO_QUEUE,
                PhotoQueueTable.allColumns, PhotoQueueTable.COLUMN_WEATHER + " = " + DatabaseHelper.cstrSQL(weatherType),
                null, null, null, "ordinal", "1");

        int count = cursor.getCount();

        // Stays null when no row has this weather value, so callers must handle an empty queue.
        PhotoQueue newPhotoQueue = null;
        if (count > 0) {
            cursor.moveToFirst();
            newPhotoQueue = cursorToObject(cursor);
        }

        cursor.close();

        return newPhotoQueue;
    }

    public void reloadPhotoQueueForWeatherType(String weatherType)
    {
        // Both packs are added in full. An image that appears in both packs is queued twice.
        addPhotosToQueueForPhotoPackId(BaseApplication.PHOTO_PACK_ID_BASE, weatherType);
        addPhotosToQueueForPhotoPackId(BaseApplication.PHOTO_PACK_ID_UNLOCK_ALL, weatherType);
    }

    public void addPhotosToQueueForPhotoPackId(long photoPackId, String weatherType)
    {
        PhotoPackImageDataSource photoPackImageData = new PhotoPackImageDataSource();
        ArrayList<PhotoPackImage> photoPackImages = photoPackImageData.imagesForPhotoPack(photoPackId);

        for (PhotoPackImage ppi: photoPackImages)
        {
            // This match ignores case. The row stores the pack's own spelling of the weather, and
            // that stored value is what the dequeue query compares against with "=".
            if (ppi.getWeather().equalsIgnoreCase(weatherType))
            {
                PhotoQueue pq = new PhotoQueue();
                pq.setPhotoPackId(ppi.getPhotoPackId());
                pq.setPhotoPackImageId(ppi.getPhotoPackImageId());
                pq.setWeather(ppi.getWeather());
                // ordinals are random priorities; they don't reflect the
                // position of the photo in the photo pack
                Random rand = new Random();
                // nextInt(101) yields 0 to 100 inclusive. A new Random is created for each image.
                int  randomNum = rand.nextInt(101);
                pq.setOrdinal(randomNum);
                insert(pq);
            }
        }
    }

    /**
     * The returned row id is ignored. The table has no key, so rows are found later by
     * photoPackImageId.
     */
    public void insert(PhotoQueue newRecord)
    {
        ContentValues	values;
        values = getValuesFromObject(newRecord);
        database.insert(PhotoQueueTable.TABLE_PHOTO_QUEUE, null, values);
    }

    public void delete(PhotoQueue row)
    {
        // Removes every row with this image id, whatever its pack or weather.
        long id = row.getPhotoPackImageId();
        database.delete(PhotoQueueTable.TABLE_PHOTO_QUEUE, PhotoQueueTable.COLUMN_PHOTO_PACK_IMAGE_ID + " = " + id, null);
    }

    private ContentValues getValuesFromObject(PhotoQueue obj)
    {
        ContentValues values = new ContentValues();
        values.put(PhotoQueueTable.COLUMN_PHOTO_PACK_IMAGE_ID, obj.getPhotoPackImageId());
        values.put(PhotoQueueTable.COLUMN_PHOTO_PACK_ID, obj.getPhotoPackId());
        values.put(PhotoQueueTable.COLUMN_WEATHER, obj.getWeather());
        values.put(PhotoQueueTable.COLUMN_ORDINAL, obj.getOrdinal());
        return values;
    }

    private PhotoQueue cursorToObject(Cursor cursor)
    {
        PhotoQueue data;
        data = new PhotoQueue();
        // Columns are looked up by name, so the order of allColumns does not matter here.
        data.setPhotoPackImageId(cursor.getLong(cursor.getColumnIndex(PhotoQueueTable.COLUMN_PHOTO_PACK_IMAGE_ID)));
        data.setPhotoPackId(cursor.getLong(cursor.getColumnIndex(PhotoQueueTable.COLUMN_PHOTO_PACK_ID)));
        data.setWeather(cursor.getString(cursor.getColumnIndex(PhotoQueueTable.COLUMN_WEATHER)));
        data.setOrdinal(cursor.getLong(cursor.getColumnIndex(PhotoQueueTable.COLUMN_ORDINAL)));
        return data;
    }

}

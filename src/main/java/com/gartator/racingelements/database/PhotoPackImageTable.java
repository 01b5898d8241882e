/*
 * Names the PhotoPackImage table and its fourteen columns. allColumns lists all of them and is the
 * projection PhotoPackImageDataSource queries with, so a new column must be added both here and in
 * its cursorToObject to reach PhotoPackImage. This class has no create or upgrade hook, and
 * DatabaseHelper's onCreate does not build this table.
 */
package com.gartator.racingelements.database;

public class PhotoPackImageTable {
    public static final String TABLE_PHOTO_PACK_IMAGE = "PhotoPackImage";

    /**
     * Also the join key that PhotoPackDataSource matches against
     * PhotoPackTable.COLUMN_PHOTO_PACK_ID to count each pack's images.
     */
    public static final String COLUMN_PHOTO_PACK_ID = "photoPackId";
    public static final String COLUMN_PHOTO_PACK_IMAGE_ID = "photoPackImageId";
    public static final String COLUMN_IMAGE_NAME = "imageName";
    public static final String COLUMN_CAPTION = "caption";
    public static final String COLUMN_SUMMARY = "summary";
    /**
     * Holds the text pair that PhotoPackImage.getiPhone4CenterPoint parses into a Point.
     */
    public static final String COLUMN_IPHONE4_CENTER = "iPhone4Center";
    public static final String COLUMN_IPHONE5_CENTER = "iPhone5Center";
    public static final String COLUMN_PHOTOGRAPHER = "photographer";
    public static final String COLUMN_WEATHER = "weather";
    public static final String COLUMN_WEB_PAGE_URL = "webPageUrl";
    public static final String COLUMN_IMAGE_URL = "imageUrl";
    public static final String COLUMN_WIKI_URL = "wikiUrl";
    /**
     * Stored as an integer; PhotoPackImageDataSource.cursorToObject treats only 1 as true.
     */
    public static final String COLUMN_IS_BLACK_AND_WHITE = "isBlackAndWhite";
    public static final String COLUMN_IS_BONUS = "isBonus";

    // all columns
    public static final String[] allColumns = {
            PhotoPackImageTable.COLUMN_PHOTO_PACK_IMAGE_ID, PhotoPackImageTable.COLUMN_IMAGE_NAME, PhotoPackImageTable.COLUMN_CAPTION,
            PhotoPackImageTable.COLUMN_SUMMARY, PhotoPackImageTable.COLUMN_IPHONE4_CENTER, PhotoPackImageTable.COLUMN_IPHONE5_CENTER,
            PhotoPackImageTable.COLUMN_PHOTOGRAPHER, PhotoPackImageTable.COLUMN_WEATHER, PhotoPackImageTable.COLUMN_PHOTO_PACK_ID,
            PhotoPackImageTable.COLUMN_WEB_PAGE_URL, PhotoPackImageTable.COLUMN_IMAGE_URL, PhotoPackImageTable.COLUMN_WIKI_URL,
            PhotoPackImageTable.COLUMN_IS_BLACK_AND_WHITE, PhotoPackImageTable.COLUMN_IS_BONUS
    };
}

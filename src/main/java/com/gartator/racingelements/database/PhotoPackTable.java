/*
 * Names the PhotoPack table and its columns for PhotoPackDataSource, which selects pp.* and groups
 * by these names.
 */
package com.gartator.racingelements.database;

public class PhotoPackTable {
    public static final String TABLE_PHOTO_PACK = "PhotoPack";

    public static final String COLUMN_PHOTO_PACK_ID = "photoPackId";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_ORDINAL = "ordinal";
    public static final String COLUMN_COVER_IMAGE_NAME = "coverImageName";
    /**
     * Integer flag. freePhotoPack filters on = 1, while cursorToObject treats any non-zero value
     * as free.
     */
    public static final String COLUMN_IS_FREE = "isFree";
    public static final String COLUMN_APPLE_PRODUCT_ID = "appleProductId";

    // all columns
    public static final String[] allColumns = {
            PhotoPackTable.COLUMN_PHOTO_PACK_ID, PhotoPackTable.COLUMN_TITLE, PhotoPackTable.COLUMN_ORDINAL, PhotoPackTable.COLUMN_COVER_IMAGE_NAME,
            PhotoPackTable.COLUMN_IS_FREE
    };
}

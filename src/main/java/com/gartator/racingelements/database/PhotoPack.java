/*
 * Data holder for one photo pack row: id, title, display ordinal, cover image name, free flag,
 * product id and, when the query supplies one, an image count. PhotoPackDataSource fills it from
 * cursors.
 */
package com.gartator.racingelements.database;

import java.util.Locale;

public class PhotoPack {
    private long photoPackId;
    private String title;
    private long ordinal;
    private String coverImageName;
    /**
     * Set only when the cursor has an imageCount column, as in sortedPhotoPacks; otherwise it
     * stays 0.
     */
    private long imageCount;

    public boolean isFree() {
        return isFree;
    }

    public void setFree(boolean isFree) {
        this.isFree = isFree;
    }

    private boolean isFree;
    private String appleProductId;
    public long getPhotoPackId() {
        return photoPackId;
    }
    public void setPhotoPackId(long photoPackId) {
        this.photoPackId = photoPackId;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public long getOrdinal() {
        return ordinal;
    }
    public void setOrdinal(long ordinal) {
        this.ordinal = ordinal;
    }
    public String getCoverImageName() {
        return coverImageName;
    }
    public void setCoverImageName(String coverImageName) {
        this.coverImageName = coverImageName;
    }
    public long getImageCount() {
        return imageCount;
    }
    public void setImageCount(long imageCount) {
        this.imageCount = imageCount;
    }

    public String getAppleProductId() {
        return appleProductId;
    }

    public void setAppleProductId(String appleProductId) {
        this.appleProductId = appleProductId;
    }

    /**
     * Derived from appleProductId by lower-casing it with Locale.US, so "PackOne" gives "packone"
     * whatever the device locale is. Throws NullPointerException if no product id was set.
     */
    public String getGoogleProductId() {
        return appleProductId.toLowerCase(Locale.US);
    }


}

/*
 * Plain data holder that pairs a photo pack, and an image within it, with a weather string and an
 * ordinal. It has only getters and setters and no derived values.
 */
package com.gartator.racingelements.database;

public class PhotoQueue {
    private long photoPackImageId;
    private long photoPackId;
    private String weather;
    private long ordinal;
    public long getPhotoPackImageId() {
        return photoPackImageId;
    }
    public void setPhotoPackImageId(long photoPackImageId) {
        this.photoPackImageId = photoPackImageId;
    }
    public long getPhotoPackId() {
        return photoPackId;
    }
    public void setPhotoPackId(long photoPackId) {
        this.photoPackId = photoPackId;
    }
    public String getWeather() {
        return weather;
    }
    public void setWeather(String weather) {
        this.weather = weather;
    }
    public long getOrdinal() {
        return ordinal;
    }
    public void setOrdinal(long ordinal) {
        this.ordinal = ordinal;
    }
}

/*
 * Plain data holder for one PhotoForLocation row, linking a city id to a photo pack, an image in
 * that pack and a session id string. PhotoForLocationDataSource fills it when reading a row and
 * sends its fields on insert.
 */
package com.gartator.racingelements.database;

public class PhotoForLocation {

    /**
     * Row key assigned by the database's autoincrement. getValuesFromObject does not send it on
     * insert, so a value set here before insert is ignored.
     */
    private long id;
    private long cityId;
    private String sessionId;
    private long photoPackImageId;
    private long photoPackId;

    public long getCityId() {
        return cityId;
    }

    public void setCityId(long cityId) {
        this.cityId = cityId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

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

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}

package com.gartator.racingelements.database;

/**
 * A city the user saved. ordinal gives its place in the drawer and the pager; the id is assigned
 * by the autoincrement column on insert.
 */
public class SavedLocation {
    private long id;
    private long cityId;
    private String name;
    private long ordinal;
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public long getCityId() {
        return cityId;
    }
    public void setCityId(long cityId) {
        this.cityId = cityId;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public long getOrdinal() {
        return ordinal;
    }
    public void setOrdinal(long ordinal) {
        this.ordinal = ordinal;
    }
}

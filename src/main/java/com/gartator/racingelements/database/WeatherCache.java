package com.gartator.racingelements.database;

/**
 * A cached reply: its JSON text, the time it was fetched in seconds, and the
 * WeatherCacheDataSource.WeatherType number it was fetched as.
 */
public class WeatherCache {
    private long id;
    private long cityId;
    private long responseDate;
    private String responseJSON;
    private long weatherType;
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
    public long getResponseDate() {
        return responseDate;
    }
    public void setResponseDate(long responseDate) {
        this.responseDate = responseDate;
    }
    public String getResponseJSON() {
        return responseJSON;
    }
    public void setResponseJSON(String responseJSON) {
        this.responseJSON = responseJSON;
    }
    public long getWeatherType() {
        return weatherType;
    }
    public void setWeatherType(long weatherType) {
        this.weatherType = weatherType;
    }
}

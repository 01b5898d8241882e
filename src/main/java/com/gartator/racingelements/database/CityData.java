package com.gartator.racingelements.database;

/**
 * A CityData row: an OpenWeatherMap city with its state, country and time zone id.
 */
public class CityData {
    private long cityId;
    private String name;
    private String state;
    private String countryCode;
    private String timezone;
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
    public String getState() {
        return state;
    }
    public void setState(String state) {
        this.state = state;
    }
    public String getCountryCode() {
        return countryCode;
    }
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
    public String getTimezone() {
        return timezone;
    }
    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    /**
     * The line a search result shows: "San Francisco, CA, US", or "Paris, FR" with no state.
     */
    public String getListString() {
        String result = name;
        if (state != null && state.length() > 0) {
            result += ", " + state;
        }
        return result + ", " + countryCode;
    }
}

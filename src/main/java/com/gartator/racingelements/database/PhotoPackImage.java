/*
 * Data holder for one image in a photo pack: ids, image name, caption, summary, photographer,
 * weather, three URLs, two center strings, and black-and-white and bonus flags.
 * PhotoPackImageDataSource fills it from cursors. Two getters turn stored strings into usable
 * forms: getiPhone4CenterPoint parses a center string into a Point, and
 * getImageNameForAndroidResource replaces hyphens with underscores.
 */
package com.gartator.racingelements.database;

import android.graphics.Point;

public class PhotoPackImage {
    private long photoPackId;
    private long photoPackImageId;
    private String imageName;
    private String caption;
    private String summary;
    /**
     * Holds a text coordinate pair such as "{160, 240}", which getiPhone4CenterPoint parses.
     */
    private String iPhone4Center;
    private String iPhone5Center;
    private String photographer;
    private String weather;

    public boolean isBlackAndWhite() {
        return isBlackAndWhite;
    }

    public void setBlackAndWhite(boolean isBlackAndWhite) {
        this.isBlackAndWhite = isBlackAndWhite;
    }

    public boolean isBonus() {
        return isBonus;
    }

    public void setBonus(boolean isBonus) {
        this.isBonus = isBonus;
    }

    private String webPageUrl;
    private String imageUrl;

    public String getWikiUrl() {
        return wikiUrl;
    }

    public void setWikiUrl(String wikiUrl) {
        this.wikiUrl = wikiUrl;
    }

    private String wikiUrl;
    private boolean isBlackAndWhite;
    private boolean isBonus;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getWebPageUrl() {
        return webPageUrl;
    }

    public void setWebPageUrl(String webPageUrl) {
        this.webPageUrl = webPageUrl;
    }

    public long getPhotoPackId() {
        return photoPackId;
    }

    public void setPhotoPackId(long photoPackId) {
        this.photoPackId = photoPackId;
    }

    public long getPhotoPackImageId() {
        return photoPackImageId;
    }

    public void setPhotoPackImageId(long photoPackImageId) {
        this.photoPackImageId = photoPackImageId;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getiPhone4Center() {
        return iPhone4Center;
    }

    public void setiPhone4Center(String iPhone4Center) {
        this.iPhone4Center = iPhone4Center;
    }

    public String getiPhone5Center() {
        return iPhone5Center;
    }

    public void setiPhone5Center(String iPhone5Center) {
        this.iPhone5Center = iPhone5Center;
    }

    public String getPhotographer() {
        return photographer;
    }

    public void setPhotographer(String photographer) {
        this.photographer = photographer;
    }

    public String getWeather() {
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    /**
     * Removes the braces, splits on the comma, parses each half as a double and truncates it to
     * int, so "{160.7, 240.2}" becomes Point(160, 240). Double.parseDouble trims whitespace, so a
     * space after the comma is accepted. Returns null for a null or empty string; a string with no
     * comma, or with a part that is not a number, throws.
     */
    public Point getiPhone4CenterPoint() {
        Point point = null;
        if(iPhone4Center != null && iPhone4Center.length() != 0) {
            String str = iPhone4Center.replaceAll("[{}]", "");
            String[] split = str.split(",");

            double x = Double.parseDouble(split[0]);
            double y = Double.parseDouble(split[1]);

            point = new Point((int)x, (int)y);
        }
        return point;
    }

    /**
     * Android resource names cannot contain hyphens, so "red-car-1" becomes "red_car_1". Throws
     * NullPointerException if imageName is null.
     */
    public String getImageNameForAndroidResource() {
        return imageName.replaceAll("-", "_");
    }
}

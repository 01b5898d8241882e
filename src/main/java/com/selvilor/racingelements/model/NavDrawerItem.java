/*
 * Describes one entry in a navigation drawer: a title, an icon id, and whether the entry stands
 * for a location, along with that location's index. The no-argument constructor leaves icon and
 * locationIndex at 0 and isLocation false, so hasIcon returns false until setIcon is given a
 * positive id.
 */
package com.selvilor.racingelements.model;

public class NavDrawerItem {
    private String title;
    private int icon;
    private boolean isLocation;
    private int locationIndex;

    public NavDrawerItem() {

    }

    public NavDrawerItem(String title, int icon, boolean isLocation, int locationIndex) {
        this.title = title;
        this.icon = icon;
        this.isLocation = isLocation;
        this.locationIndex = locationIndex;
    }

    public String getTitle() {
        return this.title;
    }

    public int getIcon() {
        return this.icon;
    }

    /**
     * Any id above zero counts as an icon, so 0 or a negative value means the entry has no icon.
     */
    public boolean hasIcon() { return this.icon > 0; }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public boolean isLocation() {
        return isLocation;
    }

    public void setLocation(boolean isLocation) {
        this.isLocation = isLocation;
    }

    public int getLocationIndex() {
        return locationIndex;
    }

    public void setLocationIndex(int locationIndex) {
        this.locationIndex = locationIndex;
    }
}

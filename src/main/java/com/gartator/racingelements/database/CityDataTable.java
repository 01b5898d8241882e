/*
 * Names the CityData table and its columns for the queries built in CityDataDataSource.
 */
package com.gartator.racingelements.database;

public class CityDataTable {
    public static final String TABLE_CITY_DATA = "CityData";

    public static final String COLUMN_CITY_ID = "cityId";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_COUNTRY_CODE = "countryCode";
    public static final String COLUMN_STATE = "state";
    /**
     * findByQueryString matches this column with a LIKE prefix. It is left out of allColumns, so
     * queries that project allColumns do not return it.
     */
    public static final String COLUMN_SEARCH_STRING = "searchString";
    public static final String COLUMN_TIMEZONE = "timezone";

    // all columns
    public static final String[] allColumns = {
            CityDataTable.COLUMN_CITY_ID, CityDataTable.COLUMN_NAME, CityDataTable.COLUMN_STATE,
            CityDataTable.COLUMN_COUNTRY_CODE, CityDataTable.COLUMN_TIMEZONE
    };
}

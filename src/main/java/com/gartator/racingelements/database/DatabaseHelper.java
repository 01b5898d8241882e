/*
 * Opens or creates the database file and hands table creation and upgrades to each table class's
 * static onCreate and onUpgrade, calling the four classes in the same order both times. cstrSQL is
 * a static helper that other classes use to embed strings as SQL literals.
 */
package com.gartator.racingelements.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "selvilor.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases.
	 * PhotoForLocationTable's upgrade drops and recreates its table, which loses its rows.
	 */
	private static final int DATABASE_VERSION = 1;
    private Context context;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
	}

	// Method is called during creation of the database
	@Override
	public void onCreate(SQLiteDatabase database) {
        SavedLocationTable.onCreate(database);
        WeatherCacheTable.onCreate(database);
        PhotoForLocationTable.onCreate(database);
        PhotoQueueTable.onCreate(database);
	}

	// Method is called during an upgrade of the database, e.g. if you increase
	// the database version
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
        SavedLocationTable.onUpgrade(database, oldVersion, newVersion);
        WeatherCacheTable.onUpgrade(database, oldVersion, newVersion);
        PhotoForLocationTable.onUpgrade(database, oldVersion, newVersion);
        PhotoQueueTable.onUpgrade(database, oldVersion, newVersion);
	}

	/**
	 * Wraps the value in single quotes and doubles any inner quote, so O'Hare becomes 'O''Hare'. A
	 * null value throws NullPointerException.
	 */
	public static String cstrSQL(String val) {
		return "'" + val.replace("'", "''") + "'";
	}

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}

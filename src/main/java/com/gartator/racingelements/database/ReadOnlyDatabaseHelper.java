/*
 * Gives read-only access to a prebuilt SQLite file bundled in assets at databases/lookupdata.db.
 * getReadableDatabase opens the copy in the app's data directory. If that copy is missing or
 * cannot be opened, the asset is copied over it and opened again. The opened handle is cached in
 * mDatabase and reused while it stays open. onCreate and onUpgrade are empty because the schema
 * comes with the asset file and is never built here.
 */
package com.gartator.racingelements.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ReadOnlyDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "lookupdata.db";

    private static final int DATABASE_VERSION = 1;

    private static final String ASSET_DB_PATH = "databases";

    /**
     * The target path is dataDir plus "/databases". For example, a dataDir of /data/data/pkg gives
     * /data/data/pkg/databases/lookupdata.db.
     */
    private String        mDatabasePath;
    private String        mAssetPath;
    private SQLiteDatabase mDatabase = null;
    /**
     * Set only while an open is in progress, so a re-entrant call can be caught.
     */
    private boolean       mIsInitializing = false;
    private Context       mContext = null;

    public ReadOnlyDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        mContext = context;
        mAssetPath = ASSET_DB_PATH + "/" + DATABASE_NAME;

        String dataDir = context.getApplicationInfo().dataDir;
        mDatabasePath = dataDir + "/databases";
    }
    
    @Override
    public void onCreate(SQLiteDatabase database) {

    }

    @Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {

	}

    /**
     * Opens the copied file read-only and keeps one handle in mDatabase, which is reused while it
     * is open.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        
        // A cached handle that has since been closed falls through and is reopened.
        if (mDatabase != null && mDatabase.isOpen()) {
            return mDatabase;
        }

        // Prevent recursion
        if (mIsInitializing) {
            throw new IllegalStateException("getReadableDatabase called recursively");
        }

        boolean success = false;
        SQLiteDatabase db = null;
        try {
            // Set before opening, so a call back into this method from onOpen throws instead of
            // looping.
            mIsInitializing = true;

            // Open the database
            db = createOrOpenDatabase(false);
            onOpen(db);
            success = true;

        } finally {
            // On success any previous handle is closed and replaced by the new one. On failure the
            // half-opened handle is closed and the exception keeps propagating.
            mIsInitializing = false;
            if (success) {
                if (mDatabase != null) {
                    try { mDatabase.close(); } catch (Exception e) { }
                }
                mDatabase = db;
            } else {
                if (db != null) db.close();
            }
        }

        return db;
    }

    /**
     * An existing file is tried first. A null result, either because the file is missing or
     * because the open failed, triggers the asset copy and one more open attempt.
     */
    private SQLiteDatabase createOrOpenDatabase(boolean force) throws SQLiteAssetException {

        // The database will be located in /data/data/your.app.package/databases/ directory
    	SQLiteDatabase db = null;
        // Make sure we have a path to the file in this device
        File databaseFile = new File(mDatabasePath + "/" + DATABASE_NAME);

        if (databaseFile.exists()) {
        	db = returnDatabase();
        } 
        
        // Failed to open the database, so copy it from the assets folder
        if (db == null) {
            copyDatabaseFromAssets();
            db = returnDatabase();
        }

        return db;
    }

    private SQLiteDatabase returnDatabase() {
        // An SQLiteException is swallowed and null is returned, which lets createOrOpenDatabase
        // fall back to copying.
        SQLiteDatabase tempDb = null;
        try {
        	tempDb = SQLiteDatabase.openDatabase(mDatabasePath + "/" + DATABASE_NAME , null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException sqle) {
            
        }
        return tempDb;
    }

    private void copyDatabaseFromAssets() throws SQLiteAssetException {
        
        InputStream databaseInputStream = null;
        OutputStream databaseOutputStream = null;

        String outFileName = mDatabasePath + "/" + DATABASE_NAME;

        // A failure to open the asset is rethrown as SQLiteAssetException, carrying the
        // IOException's stack trace.
        try {
            databaseInputStream = mContext.getAssets().open(mAssetPath);
        } catch (IOException e) {
            SQLiteAssetException se = new SQLiteAssetException("Missing " + mAssetPath +" file in assets, or target folder not writable");
            se.setStackTrace(e.getStackTrace());
            throw se;
        }

        try {

            File databaseDir = new File(mDatabasePath + "/");
            // mkdir creates only the last directory level, so this relies on dataDir already
            // existing.
            if(!databaseDir.exists())
                databaseDir.mkdir();

            // FileOutputStream truncates any existing file, so an unreadable copy is overwritten
            // in full.
            databaseOutputStream = new FileOutputStream(outFileName);

            writeExtractedFileToDisk(databaseInputStream, databaseOutputStream);

        } catch (IOException e) {
            SQLiteAssetException se = new SQLiteAssetException("Unable to write " + outFileName + " to data directory");
            se.setStackTrace(e.getStackTrace());      
            throw se;
        }
    }

    public static void writeExtractedFileToDisk(InputStream in, OutputStream outs) throws IOException {
        byte[] buffer = new byte[1024];
        int length;
        // Copies in 1024-byte chunks until read returns no more data. For example, a 2500-byte
        // asset is written as 1024, 1024 and 452 bytes.
        while ((length = in.read(buffer))>0){
            outs.write(buffer, 0, length);
        }

        outs.flush();
        outs.close();
        in.close();

    }

    /**
     * Extends SQLiteException, so code that catches SQLiteException also catches asset copy
     * failures.
     */
    public static class SQLiteAssetException extends SQLiteException {

        public SQLiteAssetException() {
        }

        public SQLiteAssetException(String error) {
            super(error);
        }

    }
}

/*
 * Holds process-wide state for the app and hands it to other code through the static getInstance,
 * which onCreate sets. onCreate starts network location updates that store the newest fix and send
 * a local broadcast, picks a default temperature unit on first run, sizes a bitmap memory cache,
 * opens a read-only and a writable database, and starts a new session. The session id, its
 * last-use timestamp, the session count, the review flag and the unit choice live in one
 * SharedPreferences file. The bitmap cache, typeface, saved locations and UI indexes live only in
 * memory. Static helpers capitalize words and compare calendar days.
 */
package com.selvilor.racingelements;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.gartator.racingelements.database.DatabaseHelper;
import com.gartator.racingelements.database.ReadOnlyDatabaseHelper;
import com.gartator.racingelements.database.SavedLocation;
import com.gartator.racingelements.database.SavedLocationDataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

public class BaseApplication extends Application {
    /* Save state constants */
    public static final int ROOT_FRAGMENT_VIEW_PAGER = 0;
    /**
     * Root-screen ids that the fragments store under ROOT_FRAGMENT_POSITION in
     * onSaveInstanceState: 1 is the about-app screen, and 2 and 3 are the two other about screens.
     */
    public static final int ROOT_FRAGMENT_ABOUT_APP = 1;
    public static final int ROOT_FRAGMENT_ABOUT_PAUL_HENRI = 2;
    public static final int ROOT_FRAGMENT_ABOUT_BERNARD = 3;
    public static final String ROOT_FRAGMENT_POSITION = "root_fragment_position";

    public static final String HAS_REVIEWED_APP = "has_reviewed_app";
    /**
     * Every tenth session counted by incrementSessionCount raises the review prompt flag, unless
     * the user is marked as having reviewed the app.
     */
    public static final int SESSIONS_BETWEEN_REVIEW_PROMPTS = 10;

    /* Photo Pack IDs */
    public static final int PHOTO_PACK_ID_BASE = 1;
    public static final int PHOTO_PACK_ID_UNLOCK_ALL = 2;

    /* Global app notifications */
    public static String LOCATION_CHANGED_NOTIFICATION = "location-changed-notification";
    public static String GOOGLE_PLAY_RESPONSE_COMPLETE_NOTIFICATION = "google-play_response_notification";

    /* Shared Prefs key names */
    public static final String PREFS_NAME = "RacingElementsPrefs";

    private Typeface icoWeatherFont = null;
    private long lastAddedCityId = -1;
    /**
     * Filled lazily by getSavedLocations; null means not loaded yet.
     */
    private ArrayList<SavedLocation> savedLocations;
    private ReadOnlyDatabaseHelper readOnlyDatabaseHelper;
    private DatabaseHelper writableDatabaseHelper;
    private SQLiteDatabase readOnlyDb;
    private SQLiteDatabase writableDb;
    private int lastSelectedViewPagerItemIndex = -1;
    /**
     * Recomputed in memory by every incrementSessionCount call, including the one onCreate makes,
     * and never written to preferences.
     */
    private boolean showReviewPrompt = false;
    /**
     * Keyed by string and sized in kilobytes by the sizeOf override set up in onCreate.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    private DateTime lastWeatherActivityAction;
    private LocationManager locationManager = null;
    /**
     * Null until the first location update arrives.
     */
    private Location currentLocation = null;

    private static BaseApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        BaseApplication.instance = this;

        /**
         * Get a location provider
         */
        try {
            // Any failure in this block is logged and startup carries on, with no updates
            // requested and currentLocation left null.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            LocationListener mlocListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Store the latest location from device location services
                    currentLocation = location;

                    // Notify location listeners
                    Intent broadcastIntent = new Intent(LOCATION_CHANGED_NOTIFICATION);
                    // LocalBroadcastManager delivers only inside this process; the intent carries
                    // no extras, so receivers read the fix through getCurrentLocation.
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}

                @Override
                public void onProviderEnabled(String provider) {}

                @Override
                public void onProviderDisabled(String provider) {}
            };
            // Uses the network provider and asks for updates no more often than about once a
            // minute (60000 ms) and at least 1000 m apart; callbacks arrive on the main thread's
            // looper, because onCreate runs there.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 1000, mlocListener);
        } catch (Exception err) {
            Log.e("RACING_ELEMENTS", "Location services error: " + err.getMessage());
        }

        // Runs only on first run, while no unit is stored. The SIM country decides, or the device
        // locale's country if the SIM country is empty, and "US" in either case gives Fahrenheit
        // while anything else gives Celsius. Example: SIM "" and locale country "FR" give Celsius.
        if (!getSharedPreferences(BaseApplication.PREFS_NAME, 0).contains("usesCelsius")) {
            TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCodeValue = manager.getSimCountryIso();
            if (countryCodeValue.length() > 0) {
                setUsesCelsius(!countryCodeValue.equalsIgnoreCase("US"));
            } else {
                if (!getApplicationContext().getResources().getConfiguration().locale.getCountry().
                        equalsIgnoreCase("US")) {
                    setUsesCelsius(true);
                } else {
                    setUsesCelsius(false);
                }
            }
        }

        // Get max available VM memory, exceeding this amount will throw an OutOfMemory exception.
        // Stored in kilobytes as LruCache takes an int in its constructor. Use 1/8th of the available memory for this memory cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Example: a 256 MB heap limit is 262144 KB, so the cache holds up to 32768 KB of bitmaps.
        final int cacheSize = maxMemory / 8;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            // The size must use the same unit as cacheSize: a 100 x 100 ARGB_8888 bitmap is 40000
            // bytes and counts as 39 KB, and bitmaps under 1 KB count as 0.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than number of items.
                return bitmap.getByteCount() / 1024;
            }
        };

        // Both databases are opened once here, and the getters below hand out these same helper
        // and database objects.
        readOnlyDatabaseHelper = new ReadOnlyDatabaseHelper(this);
        writableDatabaseHelper = new DatabaseHelper(this);
        readOnlyDb = readOnlyDatabaseHelper.getReadableDatabase();
        writableDb = writableDatabaseHelper.getWritableDatabase();
        // Every process start begins a new session and counts toward the review prompt, and its
        // inactivity timer starts now.
        resetSessionId();
        setLastGetSessionId(new DateTime());
    }

    public DateTime getLastWeatherActivityAction() {
        return lastWeatherActivityAction;
    }

    public void setLastWeatherActivityAction(DateTime lastWeatherActivityAction) {
        this.lastWeatherActivityAction = lastWeatherActivityAction;
    }

    /**
     * Uses a sliding five-minute timeout. A call five or more whole minutes after the previous one
     * starts a new id and counts a session, and every call then refreshes the timestamp. Example:
     * calls at 0, 4 and 8 minutes keep one id, and a next call at 14 minutes gets a new one.
     */
    public String getSessionId() {
        DateTime lastGetSessionId = getLastGetSessionId();
        DateTime now = new DateTime();
        // minutesBetween counts whole minutes only, so 4 minutes 59 seconds still reads as 4 and
        // keeps the session.
        Minutes minutes = Minutes.minutesBetween(lastGetSessionId, now);
        if (minutes.getMinutes() >= 5) {
            // time is beyond session inactivity timeout, reset the session id
            resetSessionId();
        }

        setLastGetSessionId(new DateTime());
        SharedPreferences settings = getSharedPreferences(BaseApplication.PREFS_NAME, 0);
        // Falls back to an empty string only when no id has ever been stored.
        return settings.getString("sessionId", "");
    }

    private DateTime getLastGetSessionId() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        // A missing timestamp defaults to now, so the call sees zero minutes elapsed and keeps the
        // current id.
        long timestamp = settings.getLong("lastGetSessionId", new DateTime().getMillis());
        return new DateTime(timestamp);
    }

    public void setLastGetSessionId(DateTime value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("lastGetSessionId", value.getMillis());
        editor.commit();
    }

    public void resetSessionId() {
        // Each session gets a fresh random UUID, and the count bump also recomputes the review
        // flag.
        setSessionId(UUID.randomUUID().toString());
        incrementSessionCount();
    }

    /*
    Prompt user to review app after a certain session count
     */
    public void incrementSessionCount() {
        long sessionCount = getSessionCount();
        sessionCount++;

        SharedPreferences settings = getSharedPreferences(BaseApplication.PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("sessionCount", sessionCount);
        editor.commit();

        // Cleared first so the flag is true only on the session that reaches the multiple, not on
        // later ones.
        showReviewPrompt = false;
        // Counts 10, 20, 30 and so on set the flag while the app is unreviewed; any other count,
        // or any count once reviewed, leaves it false.
        if ((sessionCount % SESSIONS_BETWEEN_REVIEW_PROMPTS) == 0 &&
            !getHasReviewedApp()) {
            // Show review app prompt
            showReviewPrompt = true;
        }
    }

    public boolean getShowReviewPrompt() {
        return showReviewPrompt;
    }

    public void setShowReviewPrompt(boolean showReviewPrompt) {
        this.showReviewPrompt = showReviewPrompt;
    }

    public void setSessionId(String value) {
        SharedPreferences settings = getSharedPreferences(BaseApplication.PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("sessionId", value);
        editor.commit();
    }

    public void setHasReviewedApp(boolean value) {
        SharedPreferences settings = getSharedPreferences(BaseApplication.PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(HAS_REVIEWED_APP, value);
        editor.commit();
    }

    public boolean getHasReviewedApp() {
        SharedPreferences settings = getSharedPreferences(BaseApplication.PREFS_NAME, 0);
        if (!settings.contains(HAS_REVIEWED_APP)) {
            // Writes the default false into preferences on first read so the key exists
            // afterwards; the result is false either way.
            setHasReviewedApp(false);
        }

        return settings.getBoolean(HAS_REVIEWED_APP, false);
    }

    public long getSessionCount() {
        SharedPreferences settings = getSharedPreferences(BaseApplication.PREFS_NAME, 0);
        return settings.getLong("sessionCount", 0);
    }

    public boolean getUsesCelsius() {
        SharedPreferences settings = getSharedPreferences(BaseApplication.PREFS_NAME, 0);
        return settings.getBoolean("usesCelsius", false);
    }

    public void setUsesCelsius(boolean value) {
        SharedPreferences settings = getSharedPreferences(BaseApplication.PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("usesCelsius", value);
        editor.commit();
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public Typeface getIcoWeatherFont() {
        if (icoWeatherFont == null) {
            // Created once from the bundled asset and then reused; setting null through the setter
            // makes the next call load it again.
            icoWeatherFont = Typeface.createFromAsset(getAssets(), "fonts/icoweather.ttf");
        }
        return icoWeatherFont;
    }

    public void setIcoWeatherFont(Typeface icoWeatherFont) {
        this.icoWeatherFont = icoWeatherFont;
    }

    /**
     * Capitalizes each word of a string
     * @param line - value of string to capitalize words from
     */
    public static String capitalizeString(String line) {
        // A null line gives an empty string.
        String result = "";
        if (line != null) {
            // Split words at any whitespace character
            String[] words = line.split("\\s");
            // \\s matches a single whitespace character, so a run of spaces yields empty words,
            // which capitalizeWord returns unchanged. Joining with single spaces keeps the run's
            // length but turns tabs or newlines into spaces, and trailing whitespace is dropped
            // because split discards trailing empty strings. Casing uses Locale.US. Example: "new
            // YORK" gives "New  York".
            for (int x = 0; x < words.length; x++) words[x] = capitalizeWord(words[x]);
            result = TextUtils.join(" ", words);
        }
        return result;
    }

    /**
     * Capitalizes a single word
     * @param s - value of the word to capitalize
     */
    public static String capitalizeWord(String s) {
        // Capitalize the first letter of the word and lowercase rest of letters
        return s.length() != 0 ? s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1).toLowerCase(Locale.US) : s;
    }

    /**
     * Formats a time stamp as a date string
     * @param timeStamp - value of time stamp in seconds used to convert into date
     */
    public String getDateString(long timeStamp, String format, String outputTimeZone){
        // The timestamp is in seconds, so it is multiplied by 1000 to get the milliseconds Date
        // expects; for example, 1500 s becomes 1500000 ms.
        Date date = new Date(timeStamp * 1000);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        // With a null zone the formatter keeps the device's default time zone, and an id TimeZone
        // does not recognise is treated as GMT.
        if (outputTimeZone != null) {
            formatter.setTimeZone(TimeZone.getTimeZone(outputTimeZone));
        }
        return formatter.format(date);
    }

    public DatabaseHelper getWritableDatabaseHelper() {
        return writableDatabaseHelper;
    }

    public void setWritableDatabaseHelper(DatabaseHelper writableDatabaseHelper) {
        this.writableDatabaseHelper = writableDatabaseHelper;
    }

    public ReadOnlyDatabaseHelper getReadOnlyDatabaseHelper() {
        return readOnlyDatabaseHelper;
    }

    public void setReadOnlyDatabaseHelper(ReadOnlyDatabaseHelper readOnlyDatabaseHelper) {
        this.readOnlyDatabaseHelper = readOnlyDatabaseHelper;
    }

    public SQLiteDatabase getReadOnlyDb() {
        return readOnlyDb;
    }

    public void setReadOnlyDb(SQLiteDatabase readOnlyDb) {
        this.readOnlyDb = readOnlyDb;
    }

    public SQLiteDatabase getWritableDb() {
        return writableDb;
    }

    public void setWritableDb(SQLiteDatabase writableDb) {
        this.writableDb = writableDb;
    }

    public ArrayList<SavedLocation> getSavedLocations() {
        // Loaded once from the saved-location data source and cached, so every caller gets the
        // same list object; setSavedLocations(null) makes the next call query again.
        if (savedLocations == null) {
            SavedLocationDataSource slTable = new SavedLocationDataSource();
            savedLocations = slTable.listSortedCities();
        }

        return savedLocations;
    }

    public void setSavedLocations(ArrayList<SavedLocation> savedLocations) {
        this.savedLocations = savedLocations;
    }

    public long getLastAddedCityId() {
        return lastAddedCityId;
    }

    public void setLastAddedCityId(long lastAddedCityId) {
        this.lastAddedCityId = lastAddedCityId;
    }

    public Point getScreenSize() {
        DisplayMetrics metrics = this.getBaseContext().getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Compares in the device's default time zone, because Calendar.getInstance uses it. Both year
     * and day of year must match, so day 365 of two different years gives false.
     */
    public static boolean datesAreTheSame(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);

        // Determine if the two dates fall on the same calendar day
        int day1 = cal1.get(Calendar.DAY_OF_YEAR);
        int day2 = cal2.get(Calendar.DAY_OF_YEAR);
        if ((cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) &&
                (day1 == day2)) {
            return true;
        }
        else {
            return false;
        }
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Adds only when the key is missing, so the first bitmap stored under a key stays until
        // the cache evicts it.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        // Returns null on a miss, including after least-recently-used entries are evicted once the
        // size limit is passed.
        return mMemoryCache.get(key);
    }

    public int getLastSelectedViewPagerItemIndex() {
        return lastSelectedViewPagerItemIndex;
    }

    public void setLastSelectedViewPagerItemIndex(int lastSelectedViewPagerItemIndex) {
        // Kept only in memory; -1 means no item has been recorded in this process.
        this.lastSelectedViewPagerItemIndex = lastSelectedViewPagerItemIndex;
    }

    /**
     * Null until the listener registered in onCreate receives its first fix, or if location
     * updates could not be requested.
     */
    public Location getCurrentLocation() {
        return currentLocation;
    }
}

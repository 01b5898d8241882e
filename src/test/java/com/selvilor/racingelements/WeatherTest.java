package com.selvilor.racingelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartator.racingelements.database.PhotoForLocation;
import com.gartator.racingelements.database.PhotoForLocationDataSource;
import com.gartator.racingelements.database.PhotoPackImage;
import com.gartator.racingelements.database.PhotoPackImageDataSource;
import com.gartator.racingelements.database.WeatherCacheDataSource;
import com.selvilor.owmclient.ForecastWeatherData;
import com.selvilor.owmclient.StatusWeatherData;
import com.selvilor.owmclient.WeatherForecastResponse;
import com.selvilor.owmstandin.OwmStandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Weather pages (WeatherActivity, its pager, CurrentWeatherFragment), then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /**
     * City ids as keyed in the cache and photo tables; Paris is shown on page 3 and San Francisco
     * on page 2.
     */
    static final int PARIS = 2988507, SAN_FRANCISCO = 5391959;
    private HttpServer server;
    /**
     * find() reads the last controller here, and stop() pauses, stops and destroys every one in
     * order.
     */
    private final List<ActivityController<WeatherActivity>> started = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = StandIn.startWeatherServer();
    }

    @After
    public void stop() throws Exception {
        // Loads still running are let end and delivered before their activities are destroyed and
        // the server is stopped.
        StandIn.finishLoads();
        for (ActivityController<WeatherActivity> c : started) {
            c.pause().stop().destroy();
        }
        server.stop(0);
    }

    @Test
    public void savedCityPageShowsItsWeatherInBothScales() throws Exception {
        // The scale is set before the page loads; the second half loads page 3 again in a new
        // activity after switching to Fahrenheit.
        BaseApplication.getInstance().setUsesCelsius(true);
        CurrentWeatherFragment paris = loadedPage(3);
        assertEquals("Paris", text(paris, R.id.current_weather_title));
        assertEquals("Moderate Rain", text(paris, R.id.current_weather_description));
        assertEquals("\u2602", text(paris, R.id.current_weather_icon));
        // A range is checked, not a value, because the shown temperature comes from the first hour
        // of the day's curve.
        assertTemp(paris, 10, 14);
        // today's entry (yesterday's is trimmed): max 288.15 K, min 284.15 K
        assertEquals("15° / 11°", text(paris, R.id.current_weather_high_low));
        assertEquals("3 mm", text(paris, R.id.current_weather_rain_next_3_hours));
        assertEquals("87%", text(paris, R.id.current_weather_humidity));
        assertEquals("4.60 m/s", text(paris, R.id.current_weather_wind_speed));
        assertEquals("1009.0 hpa", text(paris, R.id.current_weather_pressure));
        CurrentWeatherFragment sf = loaded(find(2));
        assertEquals("\u2601", text(sf, R.id.current_weather_icon));
        assertEquals("none", text(sf, R.id.current_weather_rain_next_3_hours));
        // Sunrise and sunset are read from the cached reply itself and formatted in Paris time, so
        // the check follows whatever the sample data holds.
        StatusWeatherData reply = new StatusWeatherData(new JSONObject(new WeatherCacheDataSource()
                .findByCityId(PARIS, WeatherCacheDataSource.WeatherType.CURRENT).getResponseJSON()));
        assertEquals(parisTime(reply.getSys().getSunrise()), text(paris, R.id.current_weather_sunrise));
        assertEquals(parisTime(reply.getSys().getSunset()), text(paris, R.id.current_weather_sunset));
        long now = System.currentTimeMillis() / 1000;
        String clock = text(paris, R.id.current_weather_timestamp_label);
        // The label shows the current minute in Paris; the previous minute is also accepted in
        // case a minute boundary passed between drawing and reading.
        assertTrue(clock, clock.equals(parisTime(now)) || clock.equals(parisTime(now - 60)));

        BaseApplication.getInstance().setUsesCelsius(false);
        paris = loadedPage(3);
        assertTemp(paris, 50, 57);
        // 288.15 K is 15 °C, which is 59 °F; 284.15 K is 11 °C, which is 51.8 °F, shown rounded as
        // 52.
        assertEquals("59° / 52°", text(paris, R.id.current_weather_high_low));
        // 3 mm is about 0.118 in, shown as 0.12; 4.60 m/s is about 10.3 mph, shown as 10; 1009 hPa
        // is about 29.80 inHg.
        assertEquals("0.12 in", text(paris, R.id.current_weather_rain_next_3_hours));
        assertEquals("10 mph", text(paris, R.id.current_weather_wind_speed));
        assertEquals("29.80 in", text(paris, R.id.current_weather_pressure));
        assertEquals("none", text(loaded(find(2)), R.id.current_weather_rain_next_3_hours));
    }

    @Test
    public void forecastButtonSwapsTheDailyAndHourlyRows() throws Exception {
        CurrentWeatherFragment paris = loadedPage(3);
        TextView button = paris.getView().findViewById(R.id.weather_forecast_type_button);
        assertRow(paris, "10-Day Forecast", 9); // 10 days from yesterday, yesterday trimmed
        // The button names the mode it switches to, so the hourly row reads View Daily and the
        // daily row View Hourly.
        button.performClick();
        assertEquals("View Daily", button.getText().toString());
        assertRow(paris, "Hourly Forecast", 16);
        button.performClick();
        assertEquals("View Hourly", button.getText().toString());
        assertRow(paris, "10-Day Forecast", 9);
    }

    @Test
    public void currentLocationPageShowsTheNearestCityOnceTheDeviceHasALocation() throws Exception {
        CurrentWeatherFragment here = page(1);
        // With no device location yet, page 1 shows Location Unavailable.
        assertTrue(StandIn.waitFor(() -> "Location Unavailable".equals(text(here, R.id.current_weather_title))));
        // the location-changed broadcast reloads the page
        StandIn.giveLocation(-37.80, 144.90);
        assertTrue(StandIn.waitFor(() -> "Melbourne".equals(text(here, R.id.current_weather_title))));
        assertEquals("Sky Is Clear", text(here, R.id.current_weather_description));
        // the forecasts, asked for by the city id of the reply, are shown too
        assertTrue(text(here, R.id.current_weather_high_low).length() > 0);
    }

    @Test
    public void secondLoadWithinTenMinutesComesFromTheCacheWithoutTheServer() throws Exception {
        loadedPage(3);
        // The second load must come from the cache because the server is down, and the absence of
        // a dialog shows that no failure was reported.
        server.stop(0);
        assertEquals("87%", text(loadedPage(3), R.id.current_weather_humidity));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedLoadShowsTheDialogWithANetworkAndAToastWithout() throws Exception {
        // The port is kept so that a restarted server answers at the base URL that
        // startWeatherServer stored in the system property.
        int port = server.getAddress().getPort();
        server.stop(0);
        CurrentWeatherFragment sf = page(2);
        // both saved cities (pages 2 and 3) fail
        assertTrue(StandIn.waitFor(() -> ShadowAlertDialog.getShownDialogs().size() == 2));
        server = OwmStandInServer.start(new File("stubs/owm-server/owm-sample-data.txt"), port);
        for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            assertEquals("Weather Unavailable", shadowOf((AlertDialog) dialog).getTitle().toString());
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        assertTrue(StandIn.waitFor(() -> "77%".equals(text(sf, R.id.current_weather_humidity))));

        server.stop(0);
        // Removing the active network makes the device look offline, so this failure is reported
        // by a toast, and the dialog count stays at the earlier 2.
        shadowOf((ConnectivityManager) sf.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        StandIn.giveLocation(48.85, 2.35); // page 1 reloads, and fails
        assertTrue(StandIn.waitFor(() -> "No internet connection available".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void backgroundPhotoMatchesTheWeatherAndIsKeptForTheCity() throws Exception {
        CurrentWeatherFragment paris = loadedPage(3);
        // The photo stored for Paris matches its rain (Wet), and the one for San Francisco matches
        // its clouds (Dry).
        PhotoPackImage wet = photoFor(PARIS);
        assertEquals("Wet", wet.getWeather());
        assertShows(paris, wet);
        assertEquals("Dry", photoFor(SAN_FRANCISCO).getWeather());

        // A new activity loading Paris shows the same stored photo again.
        assertShows(loadedPage(3), wet);
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void tapOnTheBottomBandRevealsItsPanelByTheTapScrollHeight() throws Exception {
        CurrentWeatherFragment sf = loadedPage(2);
        CustomScrollView scroll = (CustomScrollView) sf.getView().findViewById(R.id.current_weather_scroll_view);
        assertTrue(StandIn.waitFor(scroll::isScrollingEnabled)); // the photo is shown
        Point screen = BaseApplication.getInstance().getScreenSize();
        // A tap point 10 px above the scroll view's top margin, measured up from the bottom of the
        // screen, a quarter of the way across.
        float y = screen.y - sf.getResources().getDimension(R.dimen.current_weather_main_scrollview_top_margin) - 10;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Each event uses the current uptime as both its down time and its event time.
            long t = SystemClock.uptimeMillis();
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, action, screen.x / 4f, y, 0));
        }
        // One second on the main looper lets the smooth scroll run its course.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scroll.computeScroll(); // the frame that ends the smooth scroll
        // The scroll ends at the tap autoscroll height in pixels, truncated the same way as the
        // int cast here.
        assertEquals((int) sf.getResources().getDimension(R.dimen.current_weather_tap_autoscroll_height), scroll.getScrollY());
        assertEquals(View.VISIBLE, sf.getView().findViewById(R.id.weather_current_conditions_wrapper).getVisibility());
    }

    @Test
    public void refreshPhotoAndANewSessionEachTakeAnotherPhoto() throws Exception {
        CurrentWeatherFragment paris = loadedPage(3);
        long first = photoFor(PARIS).getPhotoPackImageId();
        assertShows(paris, photoFor(PARIS));
        // Passes the refresh-photo item as if it were chosen from the context menu.
        paris.onContextItemSelected(new RoboMenuItem(R.id.more_options_refresh_photo));
        View more = paris.getView().findViewById(R.id.current_weather_more_options);
        assertEquals(View.GONE, more.getVisibility()); // no photo to share or print until the new one shows
        // photoFor returns null when no photo row is stored for the city, so that case is checked
        // before the id is compared.
        assertTrue(StandIn.waitFor(() -> photoFor(PARIS) != null && photoFor(PARIS).getPhotoPackImageId() != first));
        PhotoPackImage second = photoFor(PARIS);
        assertEquals("Wet", second.getWeather());
        assertShows(paris, second);
        assertTrue(StandIn.waitFor(() -> more.getVisibility() == View.VISIBLE));

        // Backdating the last session call by 5 minutes makes the next getSessionId start a new
        // session, and the reloaded page picks another photo.
        BaseApplication.getInstance().setLastGetSessionId(DateTime.now().minusMinutes(5));
        paris = loadedPage(3);
        assertNotEquals(second.getPhotoPackImageId(), photoFor(PARIS).getPhotoPackImageId());
        assertShows(paris, photoFor(PARIS));
    }

    @Test
    public void cacheServesAnswersUpTo600SecondsOldPerTypeAndReplacesStaleOnes() throws Exception {
        OwmClientWrapper owm = new OwmClientWrapper();
        // One call for each type puts one cache row per type for Paris.
        owm.currentWeatherAtCity(PARIS);
        owm.dailyForecastWeatherAtCity(PARIS);
        owm.hourlyForecastWeatherAtCity(PARIS);
        SQLiteDatabase db = BaseApplication.getInstance().getWritableDb();
        // at the start of a second, so that the reads below see the same second
        StandIn.waitFor(() -> System.currentTimeMillis() % 1000 < 100);
        long now = System.currentTimeMillis() / 1000;
        // Every cache row becomes a minimal reply dated exactly 600 s ago; the results of Cached
        // and of one forecast entry show that a 600 s old row is still served.
        db.execSQL("UPDATE WeatherCache SET responseJSON = '{\"name\":\"Cached\",\"list\":[{}]}', responseDate = " + (now - 600));
        assertEquals("Cached", owm.currentWeatherAtCity(PARIS).getName());
        assertEquals(1, owm.dailyForecastWeatherAtCity(PARIS).getForecasts().size());
        assertEquals(1, owm.hourlyForecastWeatherAtCity(PARIS).getForecasts().size());

        // One second older, at 601 s, each type is fetched again: the sample's daily reply has 10
        // entries.
        db.execSQL("UPDATE WeatherCache SET responseDate = responseDate - 1");
        assertEquals("Paris", owm.currentWeatherAtCity(PARIS).getName());
        assertEquals(10, owm.dailyForecastWeatherAtCity(PARIS).getForecasts().size());
        assertTrue(owm.hourlyForecastWeatherAtCity(PARIS).getForecasts().size() > 1);
        // Three rows remain and all have fresh dates, so stale rows are replaced rather than added
        // to.
        assertEquals(3, DatabaseUtils.queryNumEntries(db, "WeatherCache", "cityId = " + PARIS + " AND responseDate >= " + now));
        assertEquals(3, DatabaseUtils.queryNumEntries(db, "WeatherCache", "cityId = " + PARIS));
    }

    @Test
    public void hourlySmoothingFillsTheHoursFromTheCurrentOneForADay() throws Exception {
        // The start of the current hour in epoch seconds; for example, 10:42 becomes 10:00.
        long hour = System.currentTimeMillis() / 1000 / 3600 * 3600;
        // Entries every 3 h starting 3 h before this hour: 12 at h-3, 18 at h, 15 at h+3 and 9 at
        // h+6.
        List<ForecastWeatherData> threeHourly = forecasts(hour - 3 * 3600, 3 * 3600,
                12, 18, 15, 9, 12, 12, 12, 12, 12, 12, 12, 12).getForecasts();
        List<ForecastWeatherData> hourly = OwmClientWrapper.smoothHourlyData(threeHourly);
        // A day of hourly entries counted from the current hour.
        assertEquals(24, hourly.size());
        // Straight lines between the 3-hour points: 18 at h, then 17 and 16 down to 15 at h+3,
        // then 13 and 11 down to 9 at h+6.
        float[] expected = {18, 17, 16, 15, 13, 11, 9};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(hour + i * 3600, hourly.get(i).getDateTime());
            assertEquals(expected[i], hourly.get(i).getMain().getTempMax(), 0.001);
        }
        // the answer's own entries are left as they were
        assertEquals(hour - 3 * 3600, threeHourly.get(0).getDateTime());
        assertEquals(12, threeHourly.get(0).getMain().getTempMax(), 0.001);
        assertEquals(18, threeHourly.get(1).getMain().getTempMax(), 0.001);

        // all in the future: kept from the first, the last entry dropped
        hourly = OwmClientWrapper.smoothHourlyData(forecasts(hour + 3600, 3 * 3600, 10, 13, 16).getForecasts());
        // Entries at h+1, h+4 and h+7 give hours h+1 to h+6 with values 10 to 15; the value 16 at
        // h+7 is not kept.
        assertEquals(6, hourly.size());
        assertEquals(hour + 3600, hourly.get(0).getDateTime());
        assertEquals(15, hourly.get(5).getMain().getTempMax(), 0.001);
    }

    @Test
    public void pastDaysAreTrimmedUpToTodayOrThePastSunrise() throws Exception {
        long now = System.currentTimeMillis() / 1000, day = 86400;
        // One sunrise lies 30 h in the past and the other 1 h ahead.
        StatusWeatherData sunRose = new StatusWeatherData(new JSONObject("{\"sys\":{\"sunrise\":" + (now - 30 * 3600) + "}}"));
        StatusWeatherData beforeDawn = new StatusWeatherData(new JSONObject("{\"sys\":{\"sunrise\":" + (now + 3600) + "}}"));

        // Entries lie at now-2d, now-d, now and now+d.
        List<ForecastWeatherData> kept = OwmClientWrapper.removePastDayForecasts(sunRose,
                forecasts(now - 2 * day, day, 0, 0, 0, 0), "Europe/Paris").getForecasts();
        assertEquals(3, kept.size()); // from yesterday's entry after the sunrise
        assertEquals(now - day, kept.get(0).getDateTime());

        // Entries lie at now-2d, now and now+2d.
        kept = OwmClientWrapper.removePastDayForecasts(beforeDawn,
                forecasts(now - 2 * day, 2 * day, 0, 0, 0), "Europe/Paris").getForecasts();
        assertEquals(2, kept.size()); // from today's entry before the sunrise
        assertEquals(now, kept.get(0).getDateTime());

        // no entry of today or later: the list is left whole
        kept = OwmClientWrapper.removePastDayForecasts(beforeDawn,
                forecasts(now - 3 * day, day, 0, 0), "Europe/Paris").getForecasts();
        assertEquals(2, kept.size());
    }

    @Test
    public void sessionIsRenewedAfterFiveIdleMinutesAndEachSessionCounts() {
        BaseApplication app = BaseApplication.getInstance();
        // The first getSessionId of the process counts as a session.
        assertEquals(1, app.getSessionCount()); // the app's start
        String session = app.getSessionId();
        // At 299 s idle the id is kept; at 5 minutes it is renewed and the count rises to 2.
        app.setLastGetSessionId(DateTime.now().minusSeconds(299));
        assertEquals(session, app.getSessionId());
        app.setLastGetSessionId(DateTime.now().minusMinutes(5));
        assertNotEquals(session, app.getSessionId());
        assertEquals(2, app.getSessionCount());

        // The next process start, long after this run's last call, is one session, not two.
        app.setLastGetSessionId(DateTime.now().minusMinutes(30));
        // onCreate stands for a new process start; with the last call 30 minutes ago, the next
        // getSessionId adds one session, giving 3.
        app.onCreate();
        app.getSessionId();
        assertEquals(3, app.getSessionCount());
    }

    /**
     * Builds a forecast reply whose entries hold only dt and temp_max; for example, forecasts(100,
     * 10, 1, 2) gives entries at dt 100 and dt 110.
     */
    private static WeatherForecastResponse forecasts(long first, long step, float... temps) throws Exception {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < temps.length; i++) {
            list.append(i == 0 ? "" : ",").append("{\"dt\":" + (first + i * step) + ",\"main\":{\"temp_max\":" + temps[i] + "}}");
        }
        return new WeatherForecastResponse(new JSONObject("{\"list\":[" + list + "]}"));
    }

    /** Launches WeatherActivity as the launcher does and swipes its pager to the page. */
    private CurrentWeatherFragment page(int page) throws Exception {
        // setup takes the activity through create, start and resume.
        ActivityController<WeatherActivity> c = Robolectric.buildActivity(WeatherActivity.class, StandIn.launcherIntent()).setup();
        started.add(c);
        ((ViewPager) c.get().findViewById(R.id.weather_pager)).setCurrentItem(page);
        // A condition that is true at once still idles the main looper once, so the page change
        // and its fragments are in place before find.
        StandIn.waitFor(() -> true);
        return find(page);
    }

    private CurrentWeatherFragment find(int page) {
        WeatherActivity activity = started.get(started.size() - 1).get();
        Fragment pager = activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            // Saved locations start at page 2, so the index is page - 2; page 1 matches index -1.
            if (f instanceof CurrentWeatherFragment && ((CurrentWeatherFragment) f).getSavedLocationIndex() == page - 2) {
                return (CurrentWeatherFragment) f;
            }
        }
        throw new AssertionError("no page " + page);
    }

    private CurrentWeatherFragment loadedPage(int page) throws Exception {
        return loaded(page(page));
    }

    private static CurrentWeatherFragment loaded(CurrentWeatherFragment f) throws Exception {
        // A page counts as loaded once its current temperature text is not empty.
        assertTrue(StandIn.waitFor(() -> text(f, R.id.current_weather_current_temp).length() > 0));
        return f;
    }

    private static PhotoPackImage photoFor(long cityId) {
        PhotoForLocation pfl = new PhotoForLocationDataSource().findPhotoForCityId(cityId);
        return pfl == null ? null : new PhotoPackImageDataSource().findByImageId(pfl.getPhotoPackImageId());
    }

    /** Waits for the photo's caption, which comes with its blurred copy, then checks the photo. */
    private static void assertShows(CurrentWeatherFragment f, PhotoPackImage image) throws Exception {
        // Stored captions hold a literal backslash-n, which is turned into a newline to match the
        // shown text.
        String caption = image.getCaption().replace("\\n", "\n");
        assertTrue(StandIn.waitFor(() -> caption.equals(text(f, R.id.image_caption))));
        assertDrawable(image.getImageNameForAndroidResource(), f, R.id.current_weather_background_image);
        assertDrawable("signature_" + image.getPhotographer(), f, R.id.photographer_signature);
    }

    /** The drawable shown by the view, and the one of that name. */
    private static void assertDrawable(String name, Fragment f, int id) {
        // Compares the id looked up by name with the id the shown drawable was created from; the
        // name serves as the failure message.
        assertEquals(name, f.getResources().getIdentifier(name, "drawable", "com.selvilor.racingelements"),
                shadowOf(((ImageView) f.getView().findViewById(id)).getDrawable()).getCreatedFromResId());
    }

    private static void assertRow(Fragment f, String heading, int columns) {
        assertEquals(heading, text(f, R.id.weather_forecast_type_label));
        assertEquals(columns, ((ViewGroup) f.getView().findViewById(R.id.weather_forecast_row)).getChildCount());
    }

    /** The first hour's temperature: the day's curve lies between the city's low and high. */
    private static void assertTemp(Fragment f, int low, int high) {
        // The degree sign is stripped before the number is parsed.
        int degrees = Integer.parseInt(text(f, R.id.current_weather_current_temp).replace("°", ""));
        assertTrue(degrees + "", degrees >= low && degrees <= high);
    }

    private static String parisTime(long seconds) {
        // Formats as hour, minutes and AM/PM in Paris time, e.g. 7:05 PM.
        SimpleDateFormat format = new SimpleDateFormat("h:mm a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        return format.format(new Date(seconds * 1000));
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }
}

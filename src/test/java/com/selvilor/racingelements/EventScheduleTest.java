/*
 * Robolectric tests for the season schedule page of WeatherActivity and for
 * EventScheduleListAdapter, run against a local HTTP server from StandIn.startWeatherServer. Each
 * test starts that server, drives views, and advances the main looper between actions with settle
 * or finishLoads. In its finally block each test calls StandIn.finishLoads before stopping the
 * server, so pending weather requests end first. The first test covers the drawer button, the
 * per-row resources and weather, tap-to-select and the title scroll. The second checks date lines
 * under a shifted default zone and the days-away text. The third checks the near-race banner and
 * the forecast button.
 */
package com.selvilor.racingelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvilor.racingelements.adapter.EventScheduleListAdapter;
import com.selvilor.racingelements.model.EventLocation;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J9: the season schedule on page 0 of the weather pager. */
@RunWith(RobolectricTestRunner.class)
public class EventScheduleTest {
    /**
     * FLAGS and IMAGES are parallel arrays: entry i is the drawable name expected for row i's flag
     * and venue image. Both must keep 20 entries in the order EventLocation.listAll returns.
     */
    private static final String[] FLAGS = {"au", "my", "cn", "bh", "es", "mc", "ca", "at", "gb", "de", "hu",
            "be", "it", "sg", "jp", "ru", "us", "mx", "br", "ae"};
    private static final String[] IMAGES = {"australia", "malaysia", "china", "bahrain", "spain", "monaco",
            "canada", "austria", "silverstone", "germany", "hungary", "belgium", "italy", "singapore", "japan",
            "russia", "unitedstates", "mexico", "brazil", "abudhabi"};

    /**
     * Shared by the id lookups and as the context given to every adapter built here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void drawerScheduleButtonListsTheSeasonWithVenueWeatherAndSelection() throws Exception {
        HttpServer server = StandIn.startWeatherServer();
        try {
            WeatherActivity activity = launch();
            View button = StandIn.findByText(activity.findViewById(R.id.drawer_layout), "Schedule");
            button.performClick();
            settle();
            // After the drawer's Schedule button is clicked, the pager must sit on page 0.
            assertEquals(0, ((ViewPager) activity.findViewById(R.id.weather_pager)).getCurrentItem());
            ListView list = (ListView) activity.findViewById(R.id.event_schedule_list);
            // The row count must match the 20 entries in FLAGS and IMAGES.
            assertEquals(20, list.getCount());

            List<EventLocation> events = EventLocation.listAll();
            for (int i = 0; i < 20; i++) {
                View row = showRow(list, i);
                // getCreatedFromResId identifies which resource a drawable was loaded from, so the
                // images are compared by resource id and not by pixels.
                assertEquals(id(FLAGS[i]), shadowOf(((ImageView) row.findViewById(R.id.event_flag)).getDrawable()).getCreatedFromResId());
                assertEquals(id(IMAGES[i]), shadowOf(((ImageView) row.findViewById(R.id.event_image)).getDrawable()).getCreatedFromResId());
                assertEquals(events.get(i).eventTitle.toUpperCase(Locale.US), text(row, R.id.event_name));
                // The pattern accepts both date forms, "8 - 10 May" with one month and "30 Oct - 1
                // Nov" with two.
                assertTrue(text(row, R.id.event_date).matches("\\d+( \\w{3})? - \\d+ \\w{3}"));
                assertEquals("Complete", text(row, R.id.days_until_event));
            }

            // Melbourne (row 0) is in the stand-in's data, Sepang (row 1) is not.
            finishLoads();
            View melbourne = showRow(list, 0);
            assertTrue(text(melbourne, R.id.weather_icon).length() > 0);
            // The current temperature must be a whole number directly followed by the degree sign.
            assertTrue(text(melbourne, R.id.weather_current_temp).matches("\\d+\u00B0"));
            // Fahrenheit, the scale chosen for a US device: 300.15 K +- 2 is 77-84 F.
            String[] highLow = text(melbourne, R.id.weather_high_low_temp).split("\u00B0 / ");
            // The high is the part before "° / ", so "80° / 76°" gives 80.
            int high = Integer.parseInt(highLow[0]);
            assertTrue(high + " F", high >= 77 && high <= 84);
            View sepang = showRow(list, 1);
            // All three weather fields are joined, so the assert passes only if each one is empty.
            assertEquals("", text(sepang, R.id.weather_icon) + text(sepang, R.id.weather_current_temp) + text(sepang, R.id.weather_high_low_temp));
            // A venue with no weather data must fail quietly, with no dialog and no toast.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertNull(ShadowToast.getLatestToast());

            // Tap selects: blurred copy of the venue image, texts hidden, "Complete" shown.
            list.performItemClick(melbourne, 0, 0);
            settle();
            View selected = showRow(list, 0);
            ImageView image = (ImageView) selected.findViewById(R.id.event_image);
            Bitmap blurred = ((BitmapDrawable) image.getDrawable()).getBitmap();
            // The selected image is a newly built bitmap, so it no longer reports the australia
            // resource id.
            assertNotEquals(id("australia"), shadowOf(image.getDrawable()).getCreatedFromResId());
            Bitmap original = BitmapFactory.decodeResource(app.getResources(), id("australia"));
            // The blurred bitmap is compared with the decoded original resource at the single
            // sample point (80, 30).
            assertEquals(original.getPixel(80, 30), blurred.getPixel(80, 30));
            for (int viewId : new int[] {R.id.event_name, R.id.event_date, R.id.event_flag, R.id.weather_icon,
                    R.id.weather_current_temp, R.id.weather_high_low_temp}) {
                assertEquals(View.INVISIBLE, selected.findViewById(viewId).getVisibility());
            }
            assertEquals(View.VISIBLE, selected.findViewById(R.id.days_until_event).getVisibility());

            // Tapping it again restores the row.
            list.performItemClick(selected, 0, 0);
            settle();
            View restored = showRow(list, 0);
            assertEquals(id("australia"), shadowOf(((ImageView) restored.findViewById(R.id.event_image)).getDrawable()).getCreatedFromResId());
            assertEquals(View.VISIBLE, restored.findViewById(R.id.event_name).getVisibility());
            assertEquals(View.INVISIBLE, restored.findViewById(R.id.days_until_event).getVisibility());

            // With no race ahead in the 2015 calendar, the title takes the list back to the top.
            list.setSelection(19);
            settle();
            ((View) list.getParent()).findViewById(R.id.nav_bar_title).performClick();
            // This advances the looper by 3 s, far more than settle's 100 ms, so the scroll back
            // can complete before the first visible position is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(0, list.getFirstVisiblePosition());
        } finally {
            StandIn.finishLoads();
            server.stop(0);
        }
    }

    @Test
    public void dateLineInVenueZoneAndDaysAwayText() throws Exception {
        HttpServer server = StandIn.startWeatherServer();
        // The device zone is saved here so the finally block can restore it even if an assert
        // fails.
        TimeZone deviceZone = TimeZone.getDefault();
        try {
            // A device far east of every venue: the dates must still be the venue's. (Joda keeps
            // the zone it first sees, so it sees the real one.)
            org.joda.time.DateTimeZone.getDefault();
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
            ArrayList<EventLocation> season = EventLocation.listAll();
            EventScheduleListAdapter adapter = adapter(season);
            // Kiritimati is UTC+14, so rows 4 and 17 must still show the dates in each venue's own
            // zone.
            assertEquals("8 - 10 May", text(adapter.getView(4, null, null), R.id.event_date));
            assertEquals("30 Oct - 1 Nov", text(adapter.getView(17, null, null), R.id.event_date));
            finishLoads();
            // The zone is restored early so that the days-away checks below use the device clock
            // and zone.
            TimeZone.setDefault(deviceZone);

            // hour is 3,600,000 ms and day is 86,400,000 ms.
            long now = System.currentTimeMillis(), hour = 3600000L, day = 24 * hour;
            ArrayList<EventLocation> events = new ArrayList<EventLocation>();
            // Practice starts 20 days and 3 hours ahead, and the row must read "20 Days Away", so
            // the extra 3 hours add no day.
            events.add(event(now + 20 * day + 3 * hour, now + 22 * day));
            // This weekend began two days ago and its race ended an hour ago, and the row must
            // still read "Race Today".
            events.add(event(now - 2 * day, now - hour));
            // This weekend ended a week ago, so its row reads "Complete".
            events.add(event(now - 9 * day, now - 7 * day));
            adapter = adapter(events);
            // Only the first event lies in the future, so the next-event index is 0.
            assertEquals(0, adapter.getNextEventIndex());
            assertEquals("20 Days Away", text(adapter.getView(0, null, null), R.id.days_until_event));
            assertEquals("Race Today", text(adapter.getView(1, null, null), R.id.days_until_event));
            assertEquals("Complete", text(adapter.getView(2, null, null), R.id.days_until_event));
            finishLoads();
        } finally {
            TimeZone.setDefault(deviceZone);
            StandIn.finishLoads();
            server.stop(0);
        }
    }

    @Test
    public void raceWithinEightDaysShowsThisWeekendAndThreeDayForecast() throws Exception {
        HttpServer server = StandIn.startWeatherServer();
        try {
            WeatherActivity activity = launch();
            long now = System.currentTimeMillis(), day = 86400000L;
            // Practice is 2 days ahead and the race 4 days ahead, so event() puts qualifying at 3
            // days.
            EventLocation race = event(now + 2 * day, now + 4 * day);
            race.openWeatherMapCityId = 1; // not served: the first forecast request fails
            race.timezone = "Australia/Melbourne";
            EventScheduleListAdapter adapter = adapter(new ArrayList<EventLocation>(Arrays.asList(race)));
            View row = adapter.getView(0, null, null);
            // A race a few days away gets the "THIS WEEKEND" banner in place of the days-away
            // text.
            assertEquals("THIS WEEKEND", text(row, R.id.next_race_banner));
            assertNotEquals(View.VISIBLE, row.findViewById(R.id.days_until_event).getVisibility());
            // Because the first forecast request failed, the forecast button stays invisible.
            assertEquals(View.INVISIBLE, row.findViewById(R.id.forecast_button).getVisibility());
            finishLoads();
            race.openWeatherMapCityId = 2158177; // the next bind asks again

            // Through reflection this sets the private field dataAdapter on every
            // EventScheduleFragment among the child fragments of the first fragment. The fragment
            // then uses the test adapter, and renaming that field makes getDeclaredField throw
            // NoSuchFieldException.
            for (Fragment page : activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
                if (page instanceof EventScheduleFragment) {
                    Field field = page.getClass().getDeclaredField("dataAdapter");
                    field.setAccessible(true);
                    field.set(page, adapter);
                }
            }
            ListView list = (ListView) activity.findViewById(R.id.event_schedule_list);
            // The list gets the same adapter, and finishLoads then delivers the retried forecast
            // to the bound row.
            list.setAdapter(adapter);
            finishLoads();
            row = showRow(list, 0);
            // The day names are formatted in the venue's zone, using the default locale, to match
            // what the row shows.
            SimpleDateFormat venueDay = new SimpleDateFormat("EEE");
            venueDay.setTimeZone(TimeZone.getTimeZone(race.timezone));
            assertEquals(View.VISIBLE, row.findViewById(R.id.forecast_button).getVisibility());
            // The expected string is the three day names followed by one sun symbol for each day:
            // practice, qualifying and race.
            assertEquals(venueDay.format(race.practiceDate) + venueDay.format(race.qualifyingDate) + venueDay.format(race.raceDate)
                    + "\u2600\u2600\u2600", text(row, R.id.forecast_button_practice_day) + text(row, R.id.forecast_button_qualifying_day)
                    + text(row, R.id.forecast_button_race_day) + text(row, R.id.forecast_button_practice_icon)
                    + text(row, R.id.forecast_button_qualifying_icon) + text(row, R.id.forecast_button_race_icon));

            // Clicking the button hides it for good (GONE) and shows the three-day forecast panel.
            row.findViewById(R.id.forecast_button).performClick();
            row = showRow(list, 0);
            assertEquals(View.GONE, row.findViewById(R.id.forecast_button).getVisibility());
            assertEquals(View.VISIBLE, row.findViewById(R.id.three_day_forecast_wrapper).getVisibility());
            assertEquals("\u2600", text(row, R.id.forecast_race_icon));

            // An item click on the expanded row folds it back to the forecast button.
            list.performItemClick(row, 0, 0);
            row = showRow(list, 0);
            assertEquals(View.VISIBLE, row.findViewById(R.id.forecast_button).getVisibility());
        } finally {
            StandIn.finishLoads();
            server.stop(0);
        }
    }

    private WeatherActivity launch() {
        // The activity is built with the launcher intent and taken through setup (create, start,
        // resume), then the looper is settled.
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class, StandIn.launcherIntent()).setup().get();
        settle();
        return activity;
    }

    private EventScheduleListAdapter adapter(ArrayList<EventLocation> events) {
        // Each adapter gets its own OwmClientWrapper, so no client state is shared between
        // adapters.
        return new EventScheduleListAdapter(app, events, new OwmClientWrapper());
    }

    /** Waits for the weather loads started so far and delivers their results. */
    private static void finishLoads() throws Exception {
        StandIn.finishLoads();
        settle();
    }

    /**
     * Builds a GB event at Silverstone in Europe/London with qualifying at the midpoint. For
     * example, practice at 0 and race at 4 days puts qualifying at 2 days.
     */
    private static EventLocation event(long practice, long race) {
        EventLocation event = new EventLocation();
        event.eventTitle = "Test";
        event.countryCode = "GB";
        event.imageName = "silverstone.png";
        event.timezone = "Europe/London";
        event.practiceDate = new Date(practice);
        event.qualifyingDate = new Date((practice + race) / 2);
        event.raceDate = new Date(race);
        return event;
    }

    /**
     * Selecting the position scrolls that row into view, and settle lets the list lay it out.
     */
    private static View showRow(ListView list, int position) {
        list.setSelection(position);
        settle();
        // The row is found by a tag equal to its position as an Integer, so this relies on the
        // adapter tagging rows that way. It returns null if the row is not on screen.
        return list.findViewWithTag(position);
    }

    private static void settle() {
        // This runs the main-looper tasks that fall due within 100 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private int id(String drawable) {
        // getIdentifier returns 0 when no drawable has that name, and that 0 would then fail the
        // resource-id asserts.
        return app.getResources().getIdentifier(drawable, "drawable", app.getPackageName());
    }

    private static String text(View row, int viewId) {
        // This throws ClassCastException if viewId is not a TextView.
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }
}

/*
 * Robolectric tests for the location editor (DragNDropListActivity) and the city search
 * (LocationAddActivity), both reached from WeatherActivity's drawer. A weather server runs around
 * each test through @Before and @After. Navigation is followed by reading the next started intent
 * and building that activity from it (next), so each screen is reached the way the app starts it.
 * The tests expect two saved cities at the start, San Francisco then Paris. Each change is checked
 * on the edit screen, in SavedLocationDataSource, and in the rebuilt WeatherActivity's drawer and
 * pager.
 */
package com.selvilor.racingelements;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.ericharlow.dragndrop.DragNDropListActivity;
import com.gartator.racingelements.database.SavedLocation;
import com.gartator.racingelements.database.SavedLocationDataSource;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;

/** J13 (edit locations) and J14 (add location), run from the drawer's "Edit Locations" row. */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
    /**
     * The server is set in startServer and stopped in stopServer for every test.
     */
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = StandIn.startWeatherServer();
    }

    /** Lets the pages' loads end before the stand-in goes. */
    @After
    public void stopServer() throws Exception {
        // finishLoads runs before stop, so no page request is still in flight when the server
        // goes.
        StandIn.finishLoads();
        server.stop(0);
    }

    @Test
    public void dragParisAboveSanFranciscoThenDone() throws Exception {
        Activity edit = openEditScreen();
        ListView list = edit.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("San Francisco", "Paris"), rows(list, R.id.TextView01));

        // The drop point lies 5 px below the top of row 0, inside the first row, so Paris lands
        // above San Francisco.
        drag(list, 1, list.getChildAt(0).getTop() + 5);
        assertEquals(Arrays.asList("Paris", "San Francisco"), rows(list, R.id.TextView01));

        edit.findViewById(R.id.edit_locations_done_button).performClick();
        WeatherActivity weather = (WeatherActivity) next(edit, WeatherActivity.class);
        assertEquals(Arrays.asList("Paris", "San Francisco"), drawerCities(weather));
        // Drawer row 2 is the first city row, so tapping it opens pager page 2.
        tapRow(weather.findViewById(R.id.list_slidermenu), 2);
        assertEquals("Paris", pageTitle(weather, 2));
    }

    @Test
    public void deleteRemovesCityFromScreenDatabaseDrawerAndPager() throws Exception {
        Activity edit = openEditScreen();
        ListView list = edit.findViewById(android.R.id.list);
        // This is the delete button on row 0, San Francisco.
        list.getChildAt(0).findViewById(R.id.DragNDropItem_Delete_Button).performClick();
        idle();
        assertEquals(Arrays.asList("Paris"), rows(list, R.id.TextView01));
        // The city must also be gone from the database, not only from the list.
        assertEquals(Arrays.asList("Paris"), savedNames());

        edit.findViewById(R.id.edit_locations_done_button).performClick();
        WeatherActivity weather = (WeatherActivity) next(edit, WeatherActivity.class);
        assertEquals(Arrays.asList("Paris"), drawerCities(weather));
        ViewPager pager = weather.findViewById(R.id.weather_pager);
        // With Paris the only city, left on page 2, the pager holds 3 pages.
        assertEquals(3, pager.getAdapter().getCount());
        tapRow(weather.findViewById(R.id.list_slidermenu), 2);
        assertEquals("Paris", pageTitle(weather, 2));
    }

    @Test
    public void moveWritesOrdinalsInShownOrderAndBackShowsThem() throws Exception {
        SavedLocation monza = new SavedLocation();
        monza.setCityId(3172629);
        monza.setName("Monza");
        // Ordinal 2 places Monza after the two starting cities, and it is inserted before the edit
        // screen opens so that it is listed.
        monza.setOrdinal(2);
        new SavedLocationDataSource().insert(monza);
        Activity edit = openEditScreen();
        ListView list = edit.findViewById(android.R.id.list);

        // First row dropped on the last: the others move up, ordinals become 0, 1, 2.
        drag(list, 0, list.getChildAt(2).getTop() + 5);
        assertEquals(Arrays.asList("Paris", "Monza", "San Francisco"), rows(list, R.id.TextView01));
        List<String> ordinals = new ArrayList<>();
        for (SavedLocation l : new SavedLocationDataSource().listSortedCities()) {
            ordinals.add(l.getName() + " " + l.getOrdinal());
        }
        // Ordinals are rewritten 0, 1, 2 in the order shown, not only for the rows that moved.
        assertEquals(Arrays.asList("Paris 0", "Monza 1", "San Francisco 2"), ordinals);

        // A drop below every row leaves the order.
        drag(list, 2, list.getHeight() - 2);
        assertEquals(Arrays.asList("Paris", "Monza", "San Francisco"), savedNames());

        // Back is expected to start WeatherActivity with the same new-task flags as Done.
        edit.onBackPressed();
        WeatherActivity weather = (WeatherActivity) next(edit, WeatherActivity.class);
        assertEquals(Arrays.asList("Paris", "Monza", "San Francisco"), drawerCities(weather));
    }

    @Test
    public void addNewYorkFromSearchThenDoneOpensItsPage() throws Exception {
        Activity edit = openEditScreen();
        edit.findViewById(R.id.edit_locations_add_button).performClick();
        Activity add = next(edit, LocationAddActivity.class);

        // Typed one character at a time, "new" gives these five lines in this order.
        List<String> lines = type(add, "new");
        assertEquals(Arrays.asList("New Delhi, IN", "New Orleans, LA, US", "New York, NY, US",
                "Newark, NJ, US", "Newcastle upon Tyne, GB"), lines);
        ListView dropDown = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // Row 2 of the drop-down is "New York, NY, US".
        tapRow(dropDown, 2);

        // Picking a city returns to the edit screen with that city appended last.
        edit = next(add, DragNDropListActivity.class);
        assertEquals(Arrays.asList("San Francisco", "Paris", "New York"),
                rows(edit.findViewById(android.R.id.list), R.id.TextView01));
        edit.findViewById(R.id.edit_locations_done_button).performClick();
        WeatherActivity weather = (WeatherActivity) next(edit, WeatherActivity.class);
        assertEquals(Arrays.asList("San Francisco", "Paris", "New York"), drawerCities(weather));
        // The new city is the third, so its page is 2 + 2 = 4 and the pager opens on it.
        assertEquals(4, ((ViewPager) weather.findViewById(R.id.weather_pager)).getCurrentItem());
        assertEquals("New York", pageTitle(weather, 4));
    }

    @Test
    public void searchMatchesPrefixWithoutSpaces() throws Exception {
        Activity add = Robolectric.buildActivity(LocationAddActivity.class).setup().get();
        // Spaces and letter case are ignored, so "new y" and "NewYo" both give New York.
        assertEquals(Arrays.asList("New York, NY, US"), type(add, "new y"));
        assertEquals(Arrays.asList("New York, NY, US"), type(add, "NewYo"));
        assertEquals(Arrays.asList("San Antonio, TX, US", "San Diego, CA, US", "San Francisco, CA, US",
                "San Jose, CA, US"), type(add, "san "));
        // Not a substring search, and text matching nothing shows no lines.
        assertEquals(Arrays.asList(), type(add, "york"));
        assertEquals(Arrays.asList(), type(add, "newz"));
    }

    @Test
    public void cancelAndBackReturnToWeatherScreen() throws Exception {
        Activity add = Robolectric.buildActivity(LocationAddActivity.class).setup().get();
        // Cancel, like back below, must start WeatherActivity with new-task and clear-task flags.
        StandIn.findByText(add.getWindow().getDecorView(), "Cancel").performClick();
        started(add, WeatherActivity.class);
        add.onBackPressed();
        started(add, WeatherActivity.class);
    }

    /** Launches WeatherActivity as the launcher does and taps the drawer's "Edit Locations" row. */
    private Activity openEditScreen() throws Exception {
        WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class, StandIn.launcherIntent()).setup().get();
        idle();
        ListView drawer = weather.findViewById(R.id.list_slidermenu);
        // Drawer row 0 must be the Edit Locations entry before it is tapped.
        assertEquals(weather.getString(R.string.drawer_item_edit_locations), rowText(drawer, 0, R.id.title));
        tapRow(drawer, 0);
        return next(weather, DragNDropListActivity.class);
    }

    /** Builds the activity that from started, checking its class and, for a new task, the flags. */
    private static Activity next(Activity from, Class<? extends Activity> expected) throws Exception {
        // Before building anything, this checks that the started intent names the expected class.
        Intent intent = started(from, expected);
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        idle();
        return activity;
    }

    private static Intent started(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // LocationAddActivity is started without flags, so only the other targets have their flags
        // checked.
        if (expected != LocationAddActivity.class) {
            // The flags must equal NEW_TASK | CLEAR_TASK exactly, so any extra flag fails.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        }
        return intent;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapRow(ListView list, int position) {
        // position minus the first visible position gives the child index. The row must be on
        // screen, or getChildAt returns null.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        idle();
    }

    /** Presses the handle of row from, moves to y and lets go there. */
    private static void drag(ListView list, int from, int y) {
        View row = list.getChildAt(from);
        View handle = row.findViewById(R.id.ImageView01);
        // The handle's left and top are relative to its parent, so the row's offset is added. This
        // holds only while the handle sits directly in the row.
        int x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2;
        int downY = row.getTop() + handle.getTop() + handle.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        // DOWN, MOVE and UP are sent 100 ms apart. The single MOVE jumps straight to y, and the UP
        // releases there.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, downY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Types text into the emptied search field and returns the lines of the drop-down. */
    private static List<String> type(Activity add, String text) {
        TextView field = add.findViewById(R.id.location_add_results);
        // The field is cleared first so that text from an earlier call does not add to this one.
        field.setText("");
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
        idle();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        // No popup, or a hidden one, counts as no matches and gives an empty list.
        if (popup == null || !popup.isShowing()) {
            return new ArrayList<>();
        }
        return rows(popup.getListView(), 0);
    }

    /** The text of each row as the list shows it (textId 0: the row is the text). */
    private static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            texts.add(rowText(list, i, textId));
        }
        return texts;
    }

    private static String rowText(ListView list, int position, int textId) {
        ListAdapter adapter = list.getAdapter();
        // Calling getView with a null convertView builds a fresh row, so rows not on screen are
        // read as well.
        View row = adapter.getView(position, null, list);
        return ((TextView) (textId == 0 ? row : row.findViewById(textId))).getText().toString();
    }

    /** Drawer rows 2 up to the five fixed rows after the cities. */
    private static List<String> drawerCities(WeatherActivity weather) {
        ListView drawer = weather.findViewById(R.id.list_slidermenu);
        List<String> cities = new ArrayList<>();
        // The fixed rows are skipped: with two cities, getCount is 9 and i runs 2 and 3.
        for (int i = 2; i < drawer.getCount() - 5; i++) {
            cities.add(rowText(drawer, i, R.id.title));
        }
        return cities;
    }

    private static String pageTitle(WeatherActivity weather, int page) {
        ViewPager pager = weather.findViewById(R.id.weather_pager);
        assertEquals(page, pager.getCurrentItem());
        // instantiateItem returns the fragment the adapter already holds for that page, so the
        // title is read from the page on screen.
        Fragment shown = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, page);
        return ((TextView) shown.getView().findViewById(R.id.current_weather_title)).getText().toString();
    }

    private static List<String> savedNames() {
        List<String> names = new ArrayList<>();
        for (SavedLocation l : new SavedLocationDataSource().listSortedCities()) {
            names.add(l.getName());
        }
        return names;
    }
}

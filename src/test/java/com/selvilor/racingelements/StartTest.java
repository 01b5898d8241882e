/*
 * Checks the app's start under Robolectric. The launcher intent must resolve to WeatherActivity,
 * whose drawer lists the edit and current-location items, the two saved cities, the about, share
 * and rate items, and then a temperature-scale row, and whose pager opens on page 1 of 4. A second
 * test checks that the application hands out one shared read-only database handle, and that a
 * later helper opens an existing lookup copy without copying it again.
 */
package com.selvilor.racingelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gartator.racingelements.database.ReadOnlyDatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1: the launcher starts WeatherActivity with its drawer built and the pager on page 1. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherIntentOpensWeatherActivityWithDrawerAndPagerOnPageOne() {
        Intent launcher = StandIn.launcherIntent();
        // launcherIntent takes the first activity the manifest resolves for MAIN and LAUNCHER in
        // this package, so this pins that activity to WeatherActivity.
        assertEquals(WeatherActivity.class.getName(), launcher.getComponent().getClassName());
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class, launcher).setup().get();

        ListAdapter drawer = ((ListView) activity.findViewById(R.id.list_slidermenu)).getAdapter();
        List<String> titles = new ArrayList<String>();
        // Stops one short of getCount, since the last row is the temperature scale and has no
        // title view.
        for (int i = 0; i < drawer.getCount() - 1; i++) {
            titles.add(((TextView) drawer.getView(i, null, null).findViewById(R.id.title)).getText().toString());
        }
        assertEquals(Arrays.asList(activity.getString(R.string.drawer_item_edit_locations),
                activity.getString(R.string.drawer_item_current_location), "San Francisco", "Paris",
                activity.getString(R.string.drawer_item_about_paul_heri),
                activity.getString(R.string.drawer_item_about_bernard),
                activity.getString(R.string.drawer_item_share),
                activity.getString(R.string.drawer_item_rate)), titles);
        // The last row is the temperature scale, drawn as its own row.
        assertTrue(drawer.getView(drawer.getCount() - 1, null, null).findViewById(R.id.temp_scale_celsius) != null);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.weather_pager);
        assertEquals(1, pager.getCurrentItem());
        // Four pages: page 1 is the current location and pages 2 and 3 are the saved cities.
        assertEquals(4, pager.getAdapter().getCount());
    }

    @Test
    public void lookupDatabaseIsCopiedOnceAndItsHandleShared() {
        BaseApplication app = BaseApplication.getInstance();
        SQLiteDatabase shared = app.getReadOnlyDb();
        assertSame(shared, app.getReadOnlyDatabaseHelper().getReadableDatabase());
        assertTrue(shared.isOpen());

        // The next process start opens the copy that it finds.
        File copy = new File(app.getApplicationInfo().dataDir, "databases/lookupdata.db");
        // Sets the copy's modification time to 1000 ms, so any rewrite of the file would leave a
        // later time behind.
        assertTrue(copy.setLastModified(1000));
        // This helper's handle is not the shared one, so it is closed here.
        new ReadOnlyDatabaseHelper(app).getReadableDatabase().close();
        assertEquals(1000, copy.lastModified());
    }
}

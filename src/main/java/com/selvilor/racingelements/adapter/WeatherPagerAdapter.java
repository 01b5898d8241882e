/*
 * Supplies the weather pager's pages. Page 0 is the event schedule, page 1 the current location,
 * and each later page one saved location. Every time a page fragment is created, an analytics
 * event is sent naming the page kind.
 */
package com.selvilor.racingelements.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.selvilor.racingelements.BaseApplication;
import com.selvilor.racingelements.CurrentWeatherFragment;
import com.selvilor.racingelements.EventScheduleFragment;
import com.gartator.racingelements.database.SavedLocation;

import java.util.ArrayList;

public class WeatherPagerAdapter extends FragmentStatePagerAdapter {
	boolean showMorePhotos = false;
	Context context;
	FragmentManager fragMan;
	
	ArrayList<SavedLocation> savedLocations;
	
	public WeatherPagerAdapter(Context ctx, FragmentManager fm) {
		super(fm);

		context = ctx;
		fragMan = fm;
		// Fetched once here. getCount reads this reference, so the page count follows later
		// changes only if the application keeps returning and changing this same list.
		savedLocations = BaseApplication.getInstance().getSavedLocations();
	}
	
	@Override
	public Fragment getItem(int index) {
		// getItem runs whenever a fragment has to be created, which can happen again after the
		// pager destroys and revisits a page. Events count creations, not distinct views.
		EasyTracker easyTracker = EasyTracker.getInstance(context);
		if (index == 0) {

			easyTracker.send(MapBuilder.createEvent("Weather Pager",     // Event category (required)
				    "GP Schedule",  // Event action (required)
				    "view",   // Event label
				    null)            // Event value
				   .build());
			
			return EventScheduleFragment.newInstance();
		} else {

			// Page 1 is reported as the current location, pages 2 onwards as saved locations.
			easyTracker.send(MapBuilder.createEvent("Weather Pager",     // Event category (required)
					index == 1 ? "Current Location" : "Saved Location",  // Event action (required)
				    "view",   // Event label
				    null)            // Event value
				   .build());

			// Shifts pages into location indexes. Page 1 passes -1 for the current location, page
			// 2 passes 0 for the first saved location, and so on.
			return CurrentWeatherFragment.newInstance(index-2);
		}
	}
	
	public int getCount() {
		// The two extra pages are the schedule and the current location. For example, 3 saved
		// locations give 5 pages.
		return savedLocations.size() + 2;
	}

}

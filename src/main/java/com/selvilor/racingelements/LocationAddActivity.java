/*
 * Lets the user search cities and save one as a new location. The autocomplete field gets a
 * text-changed listener built with this activity, and getRawItemsFromDb and getItemsFromDb turn a
 * search term into CityData rows and then into display strings. A click looks up rawData at the
 * clicked position, so rawData must hold the cities in the same order as the strings shown.
 * Picking a city inserts it as a SavedLocation and restarts into DragNDropListActivity in a new
 * task; cancel and back instead return to WeatherActivity, and all three paths first set the
 * application's saved locations to null.
 */
package com.selvilor.racingelements;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.ericharlow.dragndrop.DragNDropListActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.gartator.racingelements.database.CityData;
import com.gartator.racingelements.database.CityDataDataSource;
import com.gartator.racingelements.database.SavedLocation;
import com.gartator.racingelements.database.SavedLocationDataSource;

import java.util.ArrayList;

public class LocationAddActivity extends Activity {

	CustomAutoCompleteView locationResults;
	ArrayAdapter<String> autoCompleteAdapter;
	CityDataDataSource data;
	String[] items = {};
	ArrayList<CityData> rawData = new ArrayList<CityData>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_add);
		
		// Opens with the soft keyboard showing so the user can type a search at once.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		try
		{		
			locationResults = (CustomAutoCompleteView) findViewById(R.id.location_add_results);
			locationResults.addTextChangedListener(new CustomAutoCompleteTextChangedListener(this));
			// items starts as a zero-length array, so no suggestions appear before anything is
			// typed.
			autoCompleteAdapter = new ArrayAdapter<String>(this, R.layout.activity_location_add_item, items);
			locationResults.setAdapter(autoCompleteAdapter);  //setting the adapter data into the AutoCompleteTextView	
			locationResults.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
			    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			    {
			    	// The list position is used directly as an index into rawData.
			    	CityData selectedCity = rawData.get(position);
			    	SavedLocationDataSource db = new SavedLocationDataSource();
			    	SavedLocation newLoc = new SavedLocation();
			    	newLoc.setCityId(selectedCity.getCityId());
			    	newLoc.setName(selectedCity.getName());
			    	// One above the current highest ordinal places the new location last; with a
			    	// maximum of 4 it gets 5.
			    	newLoc.setOrdinal(db.getMaxOrdinals() + 1);
			    	db.insert(newLoc);
			    	BaseApplication.getInstance().setLastAddedCityId(selectedCity.getCityId());
			    	BaseApplication.getInstance().setSavedLocations(null);
		        	// NEW_TASK with CLEAR_TASK finishes the activities of the current task, this
		        	// one included, so back does not return to the search.
		        	Intent target = new Intent(LocationAddActivity.this, DragNDropListActivity.class)
		        		.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		        	startActivity(target);
		        } 
			});

		}
		catch(NullPointerException ne) {
	    	ne.printStackTrace();
	    }
	    catch(Exception pe) 
	    {
	    	pe.printStackTrace();
	    }
	}
	@Override
	public void onResume() 
	{
		super.onResume();
		// A new data source is made on every resume; getRawItemsFromDb also creates one if it runs
		// before this.
		data = new CityDataDataSource();
	}
	
	public ArrayList<CityData> getRawItemsFromDb(String searchTerm) {
        if (data == null) data = new CityDataDataSource();
        ArrayList<CityData> cities = data.findByQueryString(searchTerm);
        return cities;
    }

	public String[] getItemsFromDb(ArrayList<CityData> cities) {

        // add items on the array dynamically
		int rowCount = cities.size();
        // One display string per city, in the same order as the input list; an empty list gives an
        // empty array.
        String[] items = new String[rowCount];
        int x = 0;
        for (CityData city : cities) {
        	items[x] = city.getListString();
        	x++;
        }

        return items;

    }

	/**
	 * Takes a View so it can serve as a click handler; it behaves the same as onBackPressed.
	 */
	public void onCancel(View v) {
    	BaseApplication.getInstance().setSavedLocations(null);
    	Intent target = new Intent(LocationAddActivity.this, WeatherActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	startActivity(target);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The analytics start here is paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}



	@Override
    public void onBackPressed() 
    {

		BaseApplication.getInstance().setSavedLocations(null);
    	Intent target = new Intent(LocationAddActivity.this, WeatherActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	startActivity(target);
    	
    }
}

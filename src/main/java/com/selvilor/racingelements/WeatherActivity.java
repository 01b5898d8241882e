/*
 * Builds the main full-screen weather screen: a navigation drawer whose entries are fixed actions
 * plus one entry per saved city, and a single fragment container that shows a paged weather view
 * or an info page. Drawer taps, the logo button, the schedule and news handlers and
 * selectMenuItemByTitle all go through selectItem or replaceMainFragment, which swap the
 * container's fragment. Pager page numbers follow one mapping: page 0 is schedule, page 1 is news,
 * and saved location i is page i + 2. The last pager page is kept in BaseApplication so the
 * back-stack listener can restore it when the pager fragment returns.
 */
package com.selvilor.racingelements;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.ericharlow.dragndrop.DragNDropListActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.selvilor.racingelements.adapter.NavDrawerListAdapter;
import com.selvilor.racingelements.model.NavDrawerItem;
import com.gartator.racingelements.database.SavedLocation;
import com.gartator.racingelements.database.SavedLocationDataSource;

import java.util.ArrayList;

public class WeatherActivity extends FragmentActivity implements View.OnClickListener{
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Drawer position selected on first launch; 1 is the current-location entry unless the city
	 * added last is found among the saved locations.
	 */
	private int defaultPageIndex = 1;

	private ArrayList<NavDrawerItem> navDrawerItems;
	private NavDrawerListAdapter adapter;
	/**
	 * Sorted list whose order fixes each saved location's locationIndex, and so its drawer
	 * position (index + 2) and pager page (index + 2).
	 */
	private ArrayList<SavedLocation> savedLocations;
	
	/**
	 * True until the first non-null fragment is placed; that first replacement is not added to the
	 * back stack, so Back from it leaves the activity instead of showing an empty container.
	 */
	private boolean isFirstFragment = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hiding Title bar of this activity screen
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Making this activity, full screen
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The window feature and fullscreen flags must be set before setContentView, or
		// requestWindowFeature throws.
		setContentView(R.layout.activity_weather);

		SavedLocationDataSource savedLocationDataSource = new SavedLocationDataSource();
		savedLocations = savedLocationDataSource.listSortedCities();
		
		ImageButton logoButton = (ImageButton) findViewById(R.id.logo_header);
		logoButton.setOnClickListener(this);
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

		navDrawerItems = new ArrayList<NavDrawerItem>();

		// Drawer order matters: position 0 is edit locations, 1 is current location (locationIndex
		// -1, which maps to page 1), then saved cities from position 2.
		navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.drawer_item_edit_locations), R.drawable.icon_add_locations, false, -1));
		navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.drawer_item_current_location), R.drawable.icon_current_location_flat, true, -1));						
		for (int saveLocationIndex =0;saveLocationIndex<savedLocations.size(); saveLocationIndex++) {
			SavedLocation savedLocation = savedLocations.get(saveLocationIndex);
			navDrawerItems.add(new NavDrawerItem(savedLocation.getName(), R.drawable.icon_saved_location, true, saveLocationIndex));	
			// Example: if the last added city is at saveLocationIndex 3, defaultPageIndex becomes
			// 5, its drawer position; the id is then reset to -1 so a later onCreate does not jump
			// to it again.
			if(BaseApplication.getInstance().getLastAddedCityId() == savedLocation.getCityId()){
				defaultPageIndex = saveLocationIndex + 2;
				BaseApplication.getInstance().setLastAddedCityId(-1L);
			}
		}

		navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.drawer_item_about_paul_heri), 0, false, -1));
		navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.drawer_item_about_bernard), 0, false, -1));
		navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.drawer_item_share), 0, false, -1));
		navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.drawer_item_rate), 0, false, -1));
		navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.drawer_item_temp_scale), 0, false, -1));

		adapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
		mDrawerList.setAdapter(adapter);

		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());


		// Invalidating the options menu on open and close makes onPrepareOptionsMenu run again for
		// the new drawer state.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.button_drawer_navigation, R.string.app_name,R.string.app_name) {
			public void onDrawerClosed(View view) {
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                    	Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
                    	// Restores the pager to the page saved by replaceMainFragment when Back
                    	// pops an info page off the stack; a negative saved index leaves the
                    	// pager's own page unchanged.
                    	if( fragment instanceof ViewPagerActivity)
                    	{
                    		int selectedPageIndex = BaseApplication.getInstance().getLastSelectedViewPagerItemIndex();
                    		if(selectedPageIndex >=0)
                    		{
                    			((ViewPagerActivity) fragment).setSelectedPageIndex(selectedPageIndex);
                    		}
                    		((ViewPagerActivity) fragment).displayListView();
                    	}
                    }
                });
        // On recreation the fragment manager restores the previous fragment itself, so only a
        // fresh start selects the default entry.
        if (savedInstanceState == null) {
			selectItem(defaultPageIndex);
		}
        
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Called after onCreate's state restore so the drawer indicator matches whether the drawer
		// is open.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}


	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
		}
	}

	/**
	 * Applies a drawer entry by its position. Location entries move the existing pager in place,
	 * or build a new one at page locationIndex + 2. Other entries are matched by title, ignoring
	 * case. Rate, share and edit locations leave fragment null, so no replacement happens, but the
	 * entry is still checked and the drawer closed.
	 */
	private void selectItem(int position) {
		Fragment fragment = null;
		NavDrawerItem drawerItem = navDrawerItems.get(position);
		if(drawerItem.isLocation()){
			Fragment currFrag = getSupportFragmentManager().findFragmentById(R.id.frame_container);
			// An exact class match is required here, unlike the instanceof check in the back-stack
			// listener.
			if(currFrag != null && currFrag.getClass().equals(ViewPagerActivity.class)){
				((ViewPagerActivity)currFrag).moveToPage((drawerItem.getLocationIndex() + 2));				
			}else{
				fragment = getViewPagerFragmentWithSelectedIndex(drawerItem.getLocationIndex() + 2);
			}
		}else{				
			if(drawerItem.getTitle().equalsIgnoreCase(getResources().getString(R.string.drawer_item_about_paul_heri))){
	
				fragment = new AboutPaulHenriFragment();
			}else if(drawerItem.getTitle().equalsIgnoreCase(getResources().getString(R.string.drawer_item_about_bernard))){
				
				fragment = new AboutBernardFragment();
			}else if(drawerItem.getTitle().equalsIgnoreCase(getResources().getString(R.string.drawer_item_temp_scale))){
				BaseApplication application = BaseApplication.getInstance();
					// Flips the temperature scale, refreshes the drawer rows, and opens a new
					// pager at page 2 so it is redrawn in the new unit.
					application.setUsesCelsius(!application.getUsesCelsius());
					adapter.notifyDataSetChanged();
					fragment = getViewPagerFragmentWithSelectedIndex(2);
			}else if(drawerItem.getTitle().equalsIgnoreCase(getResources().getString(R.string.drawer_item_rate))){
				rateApp();
			}else if(drawerItem.getTitle().equalsIgnoreCase(getResources().getString(R.string.drawer_item_share))){
				shareApp();
			}else if(drawerItem.getTitle().equalsIgnoreCase(getResources().getString(R.string.drawer_item_edit_locations))){
				// NEW_TASK with CLEAR_TASK ends this activity's task, so the editor starts alone
				// and this screen must be rebuilt, re-reading saved locations, to come back.
				Intent intent = new Intent(this, DragNDropListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);		
				startActivity(intent);
			}
		}
		replaceMainFragment(fragment);
		mDrawerList.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(Gravity.START);
	}

	/**
	 * A null fragment is ignored and leaves isFirstFragment unchanged. After the first placement,
	 * each replacement goes on the back stack, and a pager being replaced first saves its current
	 * page.
	 */
	private void replaceMainFragment(Fragment fragment){
		if (fragment != null) {
			if(isFirstFragment)
				getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
			else{
				Fragment currFrag = getSupportFragmentManager().findFragmentById(R.id.frame_container);
				if (currFrag instanceof ViewPagerActivity) {
					ViewPagerActivity currentViewPager = (ViewPagerActivity) currFrag;
					BaseApplication.getInstance().setLastSelectedViewPagerItemIndex(currentViewPager.viewPager.getCurrentItem());
				}
				getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
			}
			isFirstFragment = false;
			
		}
	}

	private void rateApp() {
		// The market scheme opens the store listing for this package; if no app handles it,
		// startActivity throws and a toast is shown instead.
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(myAppLinkToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
		}
	}

	private void shareApp() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this new racing-themed weather app called Racing Elements");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, "http://www.sample-app.example\r\nRacing Elements is a unique racing-themed weather app featuring 60 years of incredible Grand Prix imagery");
		// The chooser lets the user pick the sharing app each time rather than using a saved
		// default.
		startActivity(Intent.createChooser(sharingIntent,"Share"));

	}


	public void OpenDrawerNavigation() {
		mDrawerLayout.openDrawer(Gravity.START);
	}

	/**
	 * Records the index in BaseApplication as well as in the new fragment, so the back-stack
	 * listener restores the same page later.
	 */
	private ViewPagerActivity getViewPagerFragmentWithSelectedIndex(int selectedIndex){
		BaseApplication.getInstance().setLastSelectedViewPagerItemIndex(selectedIndex);
		ViewPagerActivity viewPager = new ViewPagerActivity();	
		viewPager.setSelectedPageIndex(selectedIndex);
		return viewPager;
	}

    /**
     * Shows the schedule page: moves a visible pager to page 0, or places a new pager opened at
     * page 0.
     */
    public void onViewSchedule(View view) {
    	Fragment currFrag = getSupportFragmentManager().findFragmentById(R.id.frame_container);
		if(currFrag != null && currFrag.getClass().equals(ViewPagerActivity.class)){
			((ViewPagerActivity)currFrag).moveToPage(0);				
		}
		else{
			ViewPagerActivity fragment = getViewPagerFragmentWithSelectedIndex(0);

			replaceMainFragment(fragment);
		}
		mDrawerLayout.closeDrawer(Gravity.START);
    }
    
    /**
     * Same as onViewSchedule but for page 1, the news page.
     */
    public void onViewNews(View view) {
    	Fragment currFrag = getSupportFragmentManager().findFragmentById(R.id.frame_container);
		if(currFrag != null && currFrag.getClass().equals(ViewPagerActivity.class)){
			((ViewPagerActivity)currFrag).moveToPage(1);				
		}
		else{
			ViewPagerActivity fragment = getViewPagerFragmentWithSelectedIndex(1);
			replaceMainFragment(fragment);	
		}
		mDrawerLayout.closeDrawer(Gravity.START);
        
    }

	@Override
	public void onClick(View v) {
		// Only the logo header yields a fragment; any other view leaves it null, so nothing is
		// replaced but the drawer still closes.
		Fragment fragment = null;
		if (v.getId() == R.id.logo_header) {
			fragment = new AboutAppFragment();
		}	



		replaceMainFragment(fragment);


		mDrawerLayout.closeDrawer(Gravity.START);
	}		
	
	/**
	 * Lets other code pick a drawer entry by its visible title, with the same effects as tapping
	 * it.
	 */
	public void selectMenuItemByTitle(String title){
		int resultIndex = indexForMenuItemByTitle(title);
		selectItem(resultIndex);
	}
	
	/**
	 * Returns the first entry whose title matches ignoring case; with no match it falls back to 1,
	 * the current-location entry.
	 */
	private int indexForMenuItemByTitle(String title){
		for(int index=0; index<navDrawerItems.size();index++){
			NavDrawerItem item = navDrawerItems.get(index);
			if(item.getTitle().equalsIgnoreCase(title)){
				return index;
			}
		}
		
		return 1;
	}
}

/*
 * Shows the weather and a full-screen background photo for one page of the weather pager: either a
 * saved city, chosen by the index passed to newInstance, or the device's current location when no
 * index is given. onViewCreated binds the views, shows any photo already assigned to the city in
 * this session, and starts LoadWeatherForLocation. That task fetches current, daily and hourly
 * data off the main thread, fills the labels and, if no photo is set, takes one from the photo
 * queue and starts LoadBlurredBackgroundImage. The blur task builds the blurred copy that fades in
 * as the user scrolls, then reveals the photo, caption and menu. A one-second timer keeps the
 * local clock label current. A local broadcast about a location change re-runs the weather load.
 */
package com.selvilor.racingelements;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.selvilor.owmclient.ForecastWeatherData;
import com.selvilor.owmclient.OwmClient;
import com.selvilor.owmclient.StatusWeatherData;
import com.selvilor.owmclient.WeatherData;
import com.selvilor.owmclient.WeatherForecastResponse;
import com.selvilor.racingelements.adapter.ForecastAdapter;
import com.gartator.racingelements.database.CityData;
import com.gartator.racingelements.database.CityDataDataSource;
import com.gartator.racingelements.database.PhotoForLocation;
import com.gartator.racingelements.database.PhotoForLocationDataSource;
import com.gartator.racingelements.database.PhotoPackImage;
import com.gartator.racingelements.database.PhotoPackImageDataSource;
import com.gartator.racingelements.database.PhotoQueue;
import com.gartator.racingelements.database.PhotoQueueDataSource;
import com.gartator.racingelements.database.SavedLocation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;

import org.joda.time.DateTime;

/**
 * Page fragment that also serves as the click listener for the forecast toggle, the drawer button
 * and the more-options button, telling them apart by view id in onClick.
 */
public class CurrentWeatherFragment extends Fragment implements View.OnClickListener {

	TextView currentTempLabel;
	RelativeLayout screenWrapperView;
	FullScreenImageView backgroundImage;
	FullScreenImageView backgroundImageBlurred;
	ImageView topGradient;
	ImageView bottomGradient;
	ImageView backgroundGradient;
	CustomScrollView scrollView;
	TextView currentConditionsLabel;
	TextView highLowLabel;
	TextView iconLabel;
	View iconHighLowWrapper;
	TextView captionLabel;
	TextView locationLabel;
	ImageView locationLabelIcon;
	TextView weatherTimestampLabel;
	ImageView photographerSignature;
	ImageButton moreButton;
	LinearLayout currentWeatherWrapper;
	TextView forecastButton;
	TextView forecastTypeLabel;
	HorizontalScrollView forecastRowWrapper;
	TableRow forecastRow;
	
	TextView rainNext3HoursLabel;
	TextView humidityLabel;
	TextView windLabel;
	TextView sunriseLabel;
	TextView sunsetLabel;
	TextView pressureLabel;
	
	ImageButton drawerButton;
	
	/**
	 * Null means this page follows the current location; set only when the argument index is not
	 * -1.
	 */
	private SavedLocation savedLocation;
	/**
	 * Position in BaseApplication's saved location list, or -1 for the current-location page.
	 */
	private int savedLocationIndex;
	/**
	 * Timezone of the saved city, read from the city database; it is used to format the clock,
	 * sunrise, sunset and forecast times, and it stays null on the current-location page.
	 */
	String timezone;
	/**
	 * Last complete set of responses; LoadSelectedForecastData reads it each time the forecast
	 * toggle is pressed.
	 */
	private WeatherResponses weatherData;
	/**
	 * Photo shown behind the weather. Null tells the next weather load to pick a new one from the
	 * queue, which refreshPhoto relies on.
	 */
	private  PhotoPackImage currentBackgroundPhotoPackImage = null;
	
	ProgressBar progressSpinner;
	
	/**
	 * Kept so onDestroy can cancel it; every reload replaces it with a new task, because an
	 * AsyncTask runs only once.
	 */
	private LoadWeatherForLocation weatherTask;
	private LoadBlurredBackgroundImage blurTask;

	OwmClientWrapper owmClient;
		
	private Handler mHandler = new Handler();
	
	/**
	 * Format string that takes a pixel font size and then an HTML body.
	 */
	final String htmlWrapperString = "<!DOCTYPE html><html><head><style>body{margin:5px;font-family:'sans-serif-light';font-size:%dpx;color:white;background-color:transparent;}</style></head><body>%s</strong></body></html>";
	
	// Main scrollview controls	
	Rect weatherInfoRect;
	/**
	 * Touch zones, in screen pixels, for the temperature block: weatherInfoRect is the left half
	 * and photoInfoRect the right half. applyUIAdjustments rebuilds both whenever the orientation
	 * changes.
	 */
	Rect photoInfoRect;
	TextView imageDescriptionMoreInfoButton;
	LinearLayout imageDescriptionWrapper;
	TextView imageDescription;

	/**
	 * Set when the photo is reused from earlier in this session, so the blur task skips the
	 * fade-in.
	 */
	boolean forceLoadBackgroundImage = false;
	/**
	 * Created in onStart and cancelled in onStop and onDestroy; a cancelled Timer cannot be
	 * scheduled again, so onStart always creates a new one.
	 */
	Timer clockTimer = null;
	ClockTimerTask clockTimerTask = null;
	
	/**
	 * Runs on the Timer's background thread, so it posts updateTime to the UI thread; views may
	 * only be touched there. If the fragment is detached, the tick is skipped.
	 */
	class ClockTimerTask extends TimerTask{
		@Override
		public void run() {
			if (getActivity() != null){
				try
				{		            
					getActivity().runOnUiThread(new Runnable() {
					     public void run() {
					    	 updateTime(); 
					     }
					 });
				}
				catch(Exception e){e.printStackTrace();}
			}
		}
    };

	/**
	 * An empty public constructor lets the framework recreate the fragment; the index comes from
	 * the arguments instead.
	 */
	public CurrentWeatherFragment() {
		super();
	}
	
	/**
	 * The index goes into the arguments bundle so it survives when the framework recreates the
	 * fragment; onViewCreated reads it back with -1 as the default.
	 */
	public static CurrentWeatherFragment newInstance(int savedLocationIndex){
		CurrentWeatherFragment f = new CurrentWeatherFragment();
        
        Bundle args = new Bundle();
        args.putInt("savedLocationIndex", savedLocationIndex);
        f.setArguments(args);
        
        return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{	
		// Lets the page follow the sensor into any orientation; onConfigurationChanged then
		// rebuilds the touch zones.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		
		// Location-change broadcasts start a new weather load; onDestroy unregisters this
		// receiver, so the two must stay paired.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter(BaseApplication.LOCATION_CHANGED_NOTIFICATION));

		return inflater.inflate(R.layout.current_weather, container, false);
	}
	@Override
	public void onViewCreated(View view,
	        Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A missing argument gives -1, and savedLocation then stays null, so the page loads
		// weather for the current location.
		savedLocationIndex = getArguments().getInt("savedLocationIndex", -1);
		if (savedLocationIndex != -1){
			// Index-based lookup, so the index must still be valid in BaseApplication's list when
			// the view is created.
			savedLocation = BaseApplication.getInstance().getSavedLocations().get(savedLocationIndex); 	
			CityDataDataSource cityDataDB = new CityDataDataSource();
			CityData city = cityDataDB.findByCityId(savedLocation.getCityId());
			timezone = city.getTimezone();
		}
		
		screenWrapperView = (RelativeLayout) view.findViewById(R.id.current_weather_screen_wrapper);
		
		// Created before LoadWeatherForLocation starts at the end of this method; the task's
		// background thread uses it.
		owmClient = new OwmClientWrapper();
		
		drawerButton = (ImageButton) view.findViewById(R.id.current_weather_drawer_button);
		drawerButton.setOnClickListener(this);
				
		moreButton = (ImageButton) view.findViewById(R.id.current_weather_more_options);
		if (moreButton != null)
		{
			// The more button opens a context menu. It stays hidden until the weather and photo
			// are ready, so the menu actions can read currentBackgroundPhotoPackImage.
			registerForContextMenu(moreButton);
		    moreButton.setOnClickListener(this);		
		    moreButton.setVisibility(View.GONE);
		}
		
		locationLabel = (TextView)view.findViewById(R.id.current_weather_title);		
		weatherTimestampLabel= (TextView)view.findViewById(R.id.current_weather_timestamp_label);
		locationLabelIcon = (ImageView)view.findViewById(R.id.current_weather_title_icon);
		currentTempLabel = (TextView)view.findViewById(R.id.current_weather_current_temp);

		scrollView = (CustomScrollView) view.findViewById(R.id.current_weather_scroll_view);
		// Scrolling stays off until the photo has appeared; it is turned back on by the fade's end
		// listener or by the weather task when a photo is already set.
		scrollView.setScrollingEnabled(false);
		
		// A single tap picks a panel from where the touch began. A tap in the left zone shows the
		// current-conditions panel, and a tap in the right zone shows the photo description. If
		// that panel is already open and the view is scrolled 10 px or more, the tap scrolls back
		// to the top instead.
		final GestureDetector gesture = new GestureDetector(getActivity(), (new GestureDetector.SimpleOnGestureListener() {			
			@Override
			public boolean onSingleTapUp(MotionEvent event) {						
				int autoScrollDistance = (int) getResources().getDimension(R.dimen.current_weather_tap_autoscroll_height);
				// In landscape the auto-scroll distance is halved, for example from 400 px down to
				// 200 px.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					autoScrollDistance = autoScrollDistance / 2;
				
				// CustomScrollView records the initial touch point and scroll position, so the
				// choice rests on where the gesture began, not where it ended.
				if (pointInRect(scrollView.getInitialTouchPoint(), weatherInfoRect)){
					if (currentWeatherWrapper.getVisibility() == View.VISIBLE && scrollView.getInitialScrollPosition().y >= 10)
						scrollView.smoothScrollTo(0, 0);
					else{
						currentWeatherWrapper.setVisibility(View.VISIBLE);
						imageDescriptionWrapper.setVisibility(View.GONE);
						// Auto-scrolls only when the view is at or near the top (10 px or less),
						// so opening a panel partway down does not jump.
						if (scrollView.getInitialScrollPosition().y <= 10)
							scrollView.smoothScrollTo(0, autoScrollDistance);
					}
				} else if (pointInRect(scrollView.getInitialTouchPoint(), photoInfoRect)){
					if (imageDescriptionWrapper.getVisibility() == View.VISIBLE && scrollView.getInitialScrollPosition().y >= 10)
						scrollView.smoothScrollTo(0, 0);
					else{
						currentWeatherWrapper.setVisibility(View.GONE);
						imageDescriptionWrapper.setVisibility(View.VISIBLE);
						if (scrollView.getInitialScrollPosition().y <= 10)
							scrollView.smoothScrollTo(0, autoScrollDistance);
					}
				} 
				
				return true;
			}
		}));
		// Every touch goes to the gesture detector. Its return value decides whether the event
		// counts as consumed.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
	        	return gesture.onTouchEvent(event);
		    }
		});
		
		// The plain gradient shows while no photo is visible; the blur task and refreshPhoto
		// switch it against the photo's alpha.
		backgroundGradient = (ImageView) view.findViewById(R.id.current_weather_background_gradient);
		
		currentConditionsLabel = (TextView)view.findViewById(R.id.current_weather_description);
		highLowLabel = (TextView)view.findViewById(R.id.current_weather_high_low);
		
		iconLabel = (TextView)view.findViewById(R.id.current_weather_icon);	
		iconHighLowWrapper = view.findViewById(R.id.icon_highlow_conditions_wrapper);	
		captionLabel = (TextView)view.findViewById(R.id.image_caption);	
		
		bottomGradient = (ImageView) view.findViewById(R.id.current_weather_bottom_gradient);
		topGradient = (ImageView) view.findViewById(R.id.current_weather_top_gradient);		
		currentWeatherWrapper	= (LinearLayout) view.findViewById(R.id.weather_current_conditions_wrapper);
		imageDescriptionWrapper = (LinearLayout) view.findViewById(R.id.image_description_wrapper);
		imageDescriptionMoreInfoButton = (TextView) view.findViewById(R.id.image_description_button);
		imageDescription = (TextView) view.findViewById(R.id.image_description);
		
		forecastButton = (TextView) view.findViewById(R.id.weather_forecast_type_button);
		forecastTypeLabel = (TextView) view.findViewById(R.id.weather_forecast_type_label);
		forecastRowWrapper = (HorizontalScrollView)view.findViewById(R.id.weather_forecast_scroll_view);
		forecastRow = (TableRow)view.findViewById(R.id.weather_forecast_row);
		
		rainNext3HoursLabel = (TextView) view.findViewById(R.id.current_weather_rain_next_3_hours);
		humidityLabel = (TextView) view.findViewById(R.id.current_weather_humidity);
		windLabel = (TextView) view.findViewById(R.id.current_weather_wind_speed);
		sunriseLabel = (TextView) view.findViewById(R.id.current_weather_sunrise);
		sunsetLabel = (TextView) view.findViewById(R.id.current_weather_sunset);
		pressureLabel = (TextView) view.findViewById(R.id.current_weather_pressure);
		photographerSignature = (ImageView)view.findViewById(R.id.photographer_signature);
		
		progressSpinner	= (ProgressBar) view.findViewById(R.id.current_weather_progress);
		////////////////////////////
		// Forecast Tab
		////////////////////////////
		forecastButton.setText("View Hourly");
		forecastButton.setOnClickListener(this);		
		// The same thin typeface is loaded from assets for the toggle, the description button and
		// the current temperature (in applyUIAdjustments).
		forecastButton.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf"));
		imageDescriptionMoreInfoButton.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf"));
		
		// Must run after iconHighLowWrapper and currentTempLabel are bound, because it pads the
		// one and sets the typeface of the other.
		applyUIAdjustments();
		
		// The current-location page shows a placeholder until the weather response gives a name; a
		// saved city shows its name at once and hides the location icon.
		if (savedLocation == null){		
			locationLabel.setText("Loading");
		}
		else{						
			locationLabelIcon.setVisibility(View.GONE);
			locationLabel.setText(savedLocation.getName());
		}
		
		
		// background images
		backgroundImage = (FullScreenImageView)view.findViewById(R.id.current_weather_background_image);
		backgroundImageBlurred = (FullScreenImageView)view.findViewById(R.id.current_weather_background_image_blurred);
		// Runs before the weather load starts, so a photo reused from this session is already set
		// when LoadWeatherForLocation finishes and no new one is picked.
		LoadPreviousBackgroundImageForLocation();
		
		weatherTask = new LoadWeatherForLocation();	
		weatherTask.execute();
		
		// Keeps the blurred photo's alpha in step with the scroll offset and picks which panel is
		// shown from where the scroll began.
		scrollView.addListener(new CustomScrollView.OnScrollListener() {
			@Override
			public void onScroll(Point offset) {
				// The blur reaches full strength at the auto-scroll distance. For example, with
				// 400 px an offset of 100 gives alpha 0.25, 400 or more gives 1, and 0 gives 0.
				int autoScrollDistance = (int) getResources().getDimension(R.dimen.current_weather_tap_autoscroll_height);
				if (offset.y > autoScrollDistance)
					backgroundImageBlurred.setAlpha(1.0f);
				else if (offset.y <= autoScrollDistance && offset.y > 0){
					backgroundImageBlurred.setAlpha((float)offset.y/(float)autoScrollDistance);
				}
				else
					backgroundImageBlurred.setAlpha(0.0f);
				
				// With no recorded starting touch, the page falls back to the current-conditions
				// panel. A scroll that starts near the top, on the right zone, shows the photo
				// description. One that starts near the top anywhere else shows the conditions.
				// Scrolls that start lower keep whatever panel is showing.
				if (scrollView.getInitialScrollPosition() == null || scrollView.getInitialTouchPoint() == null){
					currentWeatherWrapper.setVisibility(View.VISIBLE);
					imageDescriptionWrapper.setVisibility(View.GONE);
				}
				else if (scrollView.getInitialScrollPosition().y <= 10 && pointInRect(scrollView.getInitialTouchPoint(), photoInfoRect)){
					currentWeatherWrapper.setVisibility(View.GONE);
					imageDescriptionWrapper.setVisibility(View.VISIBLE);
				}
				else if (scrollView.getInitialScrollPosition().y <= 10){
					currentWeatherWrapper.setVisibility(View.VISIBLE);
					imageDescriptionWrapper.setVisibility(View.GONE);
				}
			}
		});	
		
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
	    super.setUserVisibleHint(isVisibleToUser);
	    // When the pager moves away from this page, it returns to the top. The null check covers
	    // hint calls made before onViewCreated.
	    if (!isVisibleToUser && scrollView != null){
		    scrollView.scrollTo(0, 0);
	    }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Screen size changes with rotation, so the tap zones and padding are rebuilt and the
	    // scroll reset to line up with them.
	    applyUIAdjustments();	    
	    scrollView.scrollTo(0, 0);
	}	
	
	@Override
	public void onStart() {
		super.onStart();
				
		// No initial delay and a 1000 ms period, so the clock label is filled at once and then
		// refreshed every second.
		clockTimer = new Timer();
		clockTimerTask = new ClockTimerTask();		
		clockTimer.schedule(clockTimerTask, 0, 1000);		
	}
	@Override
	public void onStop() {
		super.onStop();
		// Cancels only; onStart always replaces the timer and task.
		if (clockTimer != null)
			clockTimer.cancel();
	}	
	
	/**
	 * Formats the current epoch seconds (milliseconds divided by 1000) in the page's timezone,
	 * using "H:mm" or "h:mm a" to match the device's 24-hour setting, for example 14:05 or 2:05
	 * PM.
	 */
	private void updateTime(){
		Context ctx = getActivity();
		// Timer ticks can arrive after detach or before the view exists; both cases skip the
		// update.
		if (ctx == null || weatherTimestampLabel == null)
			return;
		
		if (DateFormat.is24HourFormat(ctx))
			weatherTimestampLabel.setText(BaseApplication.getInstance().getDateString(DateTime.now().getMillis() / 1000, "H:mm", timezone));
		else
			weatherTimestampLabel.setText(BaseApplication.getInstance().getDateString(DateTime.now().getMillis() / 1000, "h:mm a", timezone));
	}
	
	/**
	 * Derives the two tap zones from the screen size and dimension resources. For a 1080x1920
	 * screen with a 600 px temperature block and a 100 px top inset, weatherInfoRect is
	 * (0,1320)-(540,1820) and photoInfoRect is (540,1320)-(1080,1820).
	 */
	public void applyUIAdjustments()
	{
		int tempBlockHeight = (int) getResources().getDimension(R.dimen.current_weather_main_scrollview_temp_block_height);
		int scrollViewTopInset = (int) getResources().getDimension(R.dimen.current_weather_main_scrollview_top_margin);
		Point screenSize = BaseApplication.getInstance().getScreenSize();
		weatherInfoRect = new Rect(0, screenSize.y - tempBlockHeight, screenSize.x / 2, screenSize.y - scrollViewTopInset);
		photoInfoRect = new Rect(weatherInfoRect.right, weatherInfoRect.top, screenSize.x, screenSize.y - scrollViewTopInset);
		// The top padding pushes the icon, high/low and conditions block down to the same y as the
		// top of the tap zones, 1320 in the example above.
		iconHighLowWrapper.setPadding(0, screenSize.y - tempBlockHeight, 0, 0);
		currentTempLabel.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf"));
	}
	private int dpToPx(int dp)
	{
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	    // Uses scaledDensity, so the user's font scale is included; 10 dp at a scaled density of
	    // 2.0 gives 20 px.
	    int px = Math.round(dp * (displayMetrics.scaledDensity));
	    return px;
	}
	/**
	 * Expects a non-null point; callers pass the scroll view's recorded initial touch point.
	 */
	private boolean pointInRect(Point p, Rect r){
		return (r.contains(p.x, p.y)); 
	}
	/**
	 * Cancels the background tasks and the timer, then nulls the views that the blur task's
	 * onPostExecute checks, so late results do nothing. It also unregisters the location receiver
	 * that onCreateView registered.
	 */
	@Override
	public void onDestroy() {
		if (weatherTask != null)
		{
			weatherTask.cancel(true);
			weatherTask = null;
		}
		if (blurTask != null)
		{
			blurTask.cancel(true);
			blurTask = null;			
		}		
		if (clockTimer != null)
		{
			clockTimer.cancel();			
			clockTimer = null;
		}
		
		backgroundImage = null;
		backgroundImageBlurred = null;
		backgroundGradient = null;
		topGradient = null;
		bottomGradient = null;
		if (getActivity() != null)
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mMessageReceiver);
				
		super.onDestroy();
	}
	
	/**
	 * Rebuilds the horizontal forecast row from weatherData. The toggle button's text is the only
	 * record of the mode: "View Hourly" means the daily forecast is shown, and anything else means
	 * hourly.
	 */
	private void LoadSelectedForecastData(){
		// Clears the old cells and scrolls to the start so switching modes does not add to or keep
		// the old row position.
		forecastRow.removeAllViews();
		forecastRowWrapper.scrollTo(0, 0);
		
		List<ForecastWeatherData> data = null;
		boolean isDaily = false;
		if (forecastButton.getText().toString().equalsIgnoreCase("View Hourly")) // then show 10-day
		{
			// With no daily data, data stays null: the header still changes but the row stays
			// empty.
			if (weatherData != null && weatherData.dailyForecastWeatherData != null && weatherData.dailyForecastWeatherData.hasForecasts())
				data = weatherData.dailyForecastWeatherData.getForecasts();
			isDaily = true;
			forecastTypeLabel.setText("10-Day Forecast");
		}
		else{ // show hourly
			if (weatherData != null && weatherData.hourlyForecastWeatherData != null && weatherData.hourlyForecastWeatherData.hasForecasts())
			{
				// Hourly lists are cut to their first 16 entries, so a 40-entry response shows 16
				// cells.
				data = weatherData.hourlyForecastWeatherData.getForecasts();
				// only show the first 16 hourly forecasts
				if (data.size() > 16)
					data = data.subList(0, 16);
			}
			forecastTypeLabel.setText("Hourly Forecast");
		}
		
		// The fragment may have detached while the task ran, and the adapter needs a Context.
		if (data != null && getActivity() != null){
			ForecastAdapter adapter = new ForecastAdapter(getActivity(), data, isDaily, timezone);			
			// Each cell is built directly with no recycled view and added to the TableRow, so the
			// row holds one view per forecast entry.
			for (int x=0; x<adapter.getCount(); x++)
				forecastRow.addView(adapter.getView(x, null, null));				
		}
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		// Every broadcast starts a fresh task without cancelling the one held before, because an
		// AsyncTask instance cannot be executed twice.
		weatherTask = new LoadWeatherForLocation();
		weatherTask.execute();
	  }
	};
	
	/**
	 * Looks up the photo stored for this city, using city id 0 for the current-location page. A
	 * record from an earlier app session is deleted so the weather load assigns a new photo. A
	 * record from this session is shown at once, without a fade, and the blur task is started.
	 */
	private void LoadPreviousBackgroundImageForLocation(){
		PhotoForLocationDataSource pflData = new PhotoForLocationDataSource();
		PhotoForLocation pfl = pflData.findPhotoForCityId(savedLocation == null ? 0 : savedLocation.getCityId());
		if (pfl != null && !pfl.getSessionId().equalsIgnoreCase(BaseApplication.getInstance().getSessionId())){ // if it wasn't from our current session, we need to assign a new photo to this city
			pflData.delete(pfl);
			pfl = null;
		}
		else if (pfl != null)
		{
			forceLoadBackgroundImage = true;
			// Setting this non-null also makes LoadWeatherForLocation take its photo-already-set
			// branch, which enables scrolling and the menu.
			currentBackgroundPhotoPackImage = getPhotoPackImageById(pfl.getPhotoPackImageId());			
			backgroundImage.setImageResource(getResources().getIdentifier(currentBackgroundPhotoPackImage.getImageNameForAndroidResource(), "drawable", "com.selvilor.racingelements"));
			backgroundImage.setImageCenter(currentBackgroundPhotoPackImage.getiPhone4CenterPoint());
			photographerSignature.setImageResource(getResources().getIdentifier("signature_" + currentBackgroundPhotoPackImage.getPhotographer().toLowerCase(Locale.US), "drawable", "com.selvilor.racingelements"));
			// A new task is created for each load, because an AsyncTask can be executed only once.
			blurTask = new LoadBlurredBackgroundImage();
			blurTask.execute();
		}
	} 
	
	/**
	 * A new data source per lookup; the result is whatever findByImageId returns for the id.
	 */
	private  PhotoPackImage getPhotoPackImageById(long photoPackImageId){
		PhotoPackImageDataSource imageTable = new PhotoPackImageDataSource();
		return imageTable.findByImageId(photoPackImageId);
	}
	
	
	public SavedLocation getSavedLocation() {
		return savedLocation;
	}

	public void setSavedLocation(SavedLocation value) {
		this.savedLocation = value;
	}

	@Override
	public void onClick(View v) {
        // The toggle text is flipped before the reload, because LoadSelectedForecastData reads the
        // mode from this text.
        if (v.getId() == R.id.weather_forecast_type_button){
			// The text names the next mode, so "View Hourly" changes to "View Daily" when hourly
			// becomes the mode now shown.
			if (forecastButton.getText().toString().equalsIgnoreCase("View Hourly")) // then show 10-day
				forecastButton.setText("View Daily");
			else
				forecastButton.setText("View Hourly");
			
			LoadSelectedForecastData();
        }
        else if (v.getId() == R.id.current_weather_drawer_button){
        	((WeatherActivity)getActivity()).OpenDrawerNavigation();
        }
        else if (v.getId() == R.id.current_weather_more_options){
        	// Opens the context menu registered in onViewCreated; onCreateContextMenu decides
        	// which menu resource to use.
        	v.showContextMenu();
        }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	                                ContextMenu.ContextMenuInfo menuInfo) {	    
		super.onCreateContextMenu(menu, v, menuInfo);
	    MenuInflater inflater = getActivity().getMenuInflater();
	    
	    // The screenshot entry is offered only when external storage is mounted and the
	    // screenshots folder exists or can be made.
	    if (includeScreenshotMenuItem())
	    	inflater.inflate(R.menu.weather, menu);
	    else
	    	inflater.inflate(R.menu.weather_no_screenshot, menu);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // With a pager, context item events can reach other page fragments too; only the visible
	    // page acts, and others return false so the event passes on.
	    if (getUserVisibleHint()) {	    	
	        switch (item.getItemId()) {	        
	        case R.id.more_options_share_screenshot:
        		shareScreenshot();
	            return true;
	        case R.id.more_options_share_photo:
        		sharePhoto();
	        	return true;
	        case R.id.more_options_buy_print:
	        	orderPrint();
	            return true;
	        case R.id.more_options_refresh_photo:
	        	refreshPhoto();
				return true;
	        default:
	            return super.onContextItemSelected(item);
	        }
	    }
	    return false;
	}	
	
	/**
	 * Returns true only when external storage is mounted and Pictures/screenshots exists or was
	 * just created. As a side effect, it creates that folder when the menu is built.
	 */
	private boolean includeScreenshotMenuItem(){
		boolean externalStorageAvailable = false;
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) // no external storage
		{
			externalStorageAvailable = false;
		}
		else{		
			// The same folder that shareScreenshot writes into.
			File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "screenshots");
		    // Create the storage directory if it does not exist
		    if (!mediaStorageDir.exists()){
		        if (! mediaStorageDir.mkdirs()) 
		            externalStorageAvailable = false;
		        else
		        	externalStorageAvailable = true;
		    }
		    else
		    	externalStorageAvailable = true;
		}
		return externalStorageAvailable;
	}
	
	/**
	 * Deletes the city's photo record, clears the current photo and hides the photo layers and
	 * labels. It then starts a weather load, which, seeing no photo, takes the next one from the
	 * queue.
	 */
	private void refreshPhoto(){
		PhotoForLocationDataSource pflData = new PhotoForLocationDataSource();
		PhotoForLocation pfl = pflData.findPhotoForCityId(savedLocation == null ? 0 : savedLocation.getCityId());
		if (pfl != null ){
			pflData.delete(pfl);
		}
		// Clearing the current image makes the next weather load pick a new photo from the queue.
		// The menu is hidden until the new photo shows.
		currentBackgroundPhotoPackImage = null;		
		moreButton.setVisibility(View.GONE);
		scrollView.scrollTo(0, 0);
		// These layers are made transparent and the plain gradient opaque. The blur task's
		// onPostExecute sets them back to fully opaque.
		backgroundImage.setAlpha(0.0f);
		backgroundImageBlurred.setAlpha(0.0f);
		bottomGradient.setAlpha(0.0f);
		topGradient.setAlpha(0.0f);
		iconHighLowWrapper.setAlpha(0.0f);
		photographerSignature.setAlpha(0.0f);
		currentTempLabel.setAlpha(0.0f);
		weatherTimestampLabel.setAlpha(0.0f);
		backgroundGradient.setAlpha(1.0f);
		// A new weather load, not just a photo load, is started, because the photo is picked
		// inside the weather task using the current weather type.
		weatherTask = new LoadWeatherForLocation();
		weatherTask.execute();
	}
	
	/**
	 * Deferred by 500 ms on the main-thread handler. It then checks storage and plays a shutter
	 * sound from assets. Next it copies the view's drawing cache to a bitmap, saves it as a JPEG
	 * in Pictures/screenshots and offers it through a share chooser.
	 */
	private void shareScreenshot(){			
		mHandler.postDelayed(new Runnable(){
		    @Override
		    public void run() {
		    	// Take a screenshot of the view
		    	if (screenWrapperView != null){						
					// Storage is checked again because its state may have changed since the menu
					// was built.
					String state = Environment.getExternalStorageState();
	
					if (!Environment.MEDIA_MOUNTED.equals(state)) // no external storage
					{
						Toast.makeText(getActivity(), "No storage available to save screenshot", Toast.LENGTH_LONG).show();
					}
					else{					
						// play the shutter sound
					    MediaPlayer shutterPlayer = new MediaPlayer();
						try {		
					    	// The asset is read through a file descriptor with its start offset
					    	// and length, because the sound lives inside the app package.
					    	AssetFileDescriptor afd = getActivity().getAssets().openFd("audio/camera_shutter.wav");
					    	shutterPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					    	afd.close();
					    	// The player releases itself when the sound ends; on an IOException it
					    	// is released in the catch block, so both paths free it.
					    	shutterPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					    		@Override
					    		public void onCompletion(MediaPlayer player) {
					    			player.release();
					    		}
					    	});
					    	shutterPlayer.prepare();
					    	shutterPlayer.start();
					    } catch (IOException e) {
					        e.printStackTrace();
					        shutterPlayer.release();
					    }
				    	
				    	Bitmap bitmap = null;
						try {
							// The drawing cache is enabled just for this capture, copied with
							// createBitmap, and then disabled, so the bitmap stays valid after the
							// cache is dropped.
							screenWrapperView.setDrawingCacheEnabled(true);
							// If capture fails, bitmap stays null and nothing is saved.
							bitmap = Bitmap.createBitmap(screenWrapperView.getDrawingCache());
							screenWrapperView.setDrawingCacheEnabled(false);
						} catch (Exception e){
							Toast.makeText(getActivity(), "Unable to generate screenshot", Toast.LENGTH_LONG).show(); 
						}
						
						if (bitmap != null){
						    // The directory is created on demand here as well; a failed mkdirs
						    // shows a toast and the exists check below skips saving.
						    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "screenshots");
						    // Create the storage directory if it does not exist
						    if (! mediaStorageDir.exists()){
						        if (! mediaStorageDir.mkdirs()) {
						            Toast.makeText(getActivity(), "Unable to save screenshot", Toast.LENGTH_LONG).show();
						        }
						    }
						    if (mediaStorageDir.exists())
						    {						    	
								try {
									// Save the screenshot to external storage
									File f = File.createTempFile("racing_elements", ".jpg", mediaStorageDir);
									FileOutputStream out = new FileOutputStream(f);	
								    // JPEG at quality 80.
								    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
									out.close();
									
									// The later setType call replaces the earlier one, so the
									// intent goes out as image/jpg with both the text and the file
									// stream attached.
									Intent share = new Intent(Intent.ACTION_SEND);		
									share.setType("text/plain");
									share.putExtra(Intent.EXTRA_TEXT, "From http://www.photoweather.example");
									share.setType("image/jpg");
									share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
									// The file is shared through a file URI pointing into public
									// external storage.
									startActivity(Intent.createChooser(share, "Share Screenshot"));
								} catch (IOException e) {
									e.printStackTrace();
									Toast.makeText(getActivity(), "Unable to save screenshot", Toast.LENGTH_LONG).show();
								}
						    }
						}
					}
				}
		    }
		}, 500);

	}
	
	private void sharePhoto(){
		Intent share = new Intent(Intent.ACTION_SEND);		
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, "Here\u2019s a photo from Racing Elements");
		// The share text is the photo's link, its caption with literal backslash-n sequences
		// turned into commas, a credit line and a site link. It needs
		// currentBackgroundPhotoPackImage, which is set before the menu is shown.
		share.putExtra(Intent.EXTRA_TEXT, "http://www.photoarchive.example/Photo/" + currentBackgroundPhotoPackImage.getImageName()  + ".jpg\r\n" + 
				currentBackgroundPhotoPackImage.getCaption().replace("\\n", ", ") + "\r\n" + 
				"\u00a9Northfield Collection" + "\r\n\r\n" + 
				"http://www.photoweather.example");
		startActivity(Intent.createChooser(share, "Share"));
	}
	/**
	 * Two-step print order: a size dialog, then a paper dialog for colour photos. Black-and-white
	 * photos skip the paper step and use option 3; launchOrder then builds the checkout.
	 */
	private void orderPrint(){
		OrderPrintSizeFragment dialog = new OrderPrintSizeFragment();
	    dialog.show(getActivity().getSupportFragmentManager(), "OrderPrintSizeFragment");
	    // The listener is attached after show. It is called only when the user picks a size, so it
	    // is in place before any callback.
	    dialog.setOrderPrintSizeListener(new OrderPrintSizeFragment.OrderPrintSizeListener() {
			@Override
			public void onOrderPrintSizeSelect(final int selectedSizeId) {
				// selectedSizeId is final so the nested listener can pass it on together with the
				// chosen paper option.
				if (!currentBackgroundPhotoPackImage.isBlackAndWhite()){					
					OrderPrintOptionsFragment dialog = new OrderPrintOptionsFragment();
				    dialog.show(getActivity().getSupportFragmentManager(), "OrderPrintOptionsFragment");
				    dialog.setOrderPrintOptionsListener(new OrderPrintOptionsFragment.OrderPrintOptionsListener() {
						@Override
						public void onOrderPrintOptionSelect(int selectedOptionId) {
							launchOrder(selectedSizeId, selectedOptionId);
						} 	    	
				    });
				}
				else
					launchOrder(selectedSizeId, 3); // black and white paper
			} 
	    });
	}
	
	/**
	 * Makes a Gaussian-blurred copy of the current photo off the main thread and caches it by
	 * resource name plus "_blurred". On the main thread it fills the blur layer, caption and
	 * description, then shows the photo.
	 */
	private class LoadBlurredBackgroundImage extends AsyncTask<Void, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(Void... params) {
			// With no photo set, the task returns null; onPostExecute still runs and reads
			// currentBackgroundPhotoPackImage.
			if (currentBackgroundPhotoPackImage == null){
				Log.i("Current Frag", "currentBackgroundPhotoPackImage is null."); 
			}				
			else{
				// A cache hit skips decoding and filtering, so a photo that was blurred before is
				// reused.
				Bitmap bitmapBlurred = BaseApplication.getInstance().getBitmapFromMemCache(currentBackgroundPhotoPackImage.getImageNameForAndroidResource() + "_blurred");
				if (bitmapBlurred != null){
					return bitmapBlurred;
				}
				GPUImageFilterGroup group = new GPUImageFilterGroup();
				
				// The filter group holds only this blur; 2.0 is the value passed to the blur
				// filter's constructor.
				GPUImageGaussianBlurFilter blurFilter = new GPUImageGaussianBlurFilter(2.0f);				
				group.addFilter(blurFilter);
				try {
					// Any exception while decoding or filtering is swallowed, leaving a null
					// result and no blurred layer.
					GPUImage gpuImage = new GPUImage(getActivity());
				
					// The drawable is found by name at run time through getIdentifier, with the
					// app's package name passed in.
					Bitmap bm = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(currentBackgroundPhotoPackImage.getImageNameForAndroidResource(), "drawable", "com.selvilor.racingelements"));
					gpuImage.setImage(bm);
					gpuImage.setFilter(group);
					Bitmap blurred = gpuImage.getBitmapWithFilterApplied();
				
					if (blurred != null)
					{
						// Only successful results are cached, so a failure is tried again on the
						// next run.
						BaseApplication.getInstance().addBitmapToMemoryCache(currentBackgroundPhotoPackImage.getImageNameForAndroidResource() + "_blurred", blurred);
						return blurred;
					}
				}
				catch (Exception e){
				}
			}
			// Null tells onPostExecute to leave the blur layer unchanged.
			return null;
		}

		/**
		 * Runs on the main thread. It first returns if onDestroy has already cleared the views. It
		 * then fills the blur layer, centred like the main photo, and the description, link button
		 * and caption, and sets every layer opaque. Unless the photo was reused, it fades them all
		 * in over one second.
		 */
		@Override
		protected void onPostExecute(Bitmap bm) {
			// these views are released in onDestroy
			if (backgroundImageBlurred == null || backgroundImage == null || topGradient == null || bottomGradient == null || backgroundGradient == null)
			{
				return;
			}
			// With no blurred bitmap, the rest still runs, so the photo appears without a blur on
			// scroll.
			if (bm != null){
				backgroundImageBlurred.setImageBitmap(bm);
				backgroundImageBlurred.setImageCenter(backgroundImage.getImageCenter());
			}
			// The summary is rendered as HTML.
			imageDescription.setText(Html.fromHtml(currentBackgroundPhotoPackImage.getSummary()));
			// With no link, the more-info button is hidden. Otherwise it opens the link with a
			// view intent.
			if (currentBackgroundPhotoPackImage.getWikiUrl() == null){
				imageDescriptionMoreInfoButton.setVisibility(View.GONE);
			}
			else{
				imageDescriptionMoreInfoButton.setOnClickListener(new View.OnClickListener() {
			  		 @Override
			  		    public void onClick(View arg0) {
			  			  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentBackgroundPhotoPackImage.getWikiUrl())));			  			 			            
			  		 }
			  	});				
			}
			// Literal backslash-n sequences in the stored caption become real line breaks here;
			// sharePhoto uses commas instead.
			captionLabel.setText(currentBackgroundPhotoPackImage.getCaption().replace("\\n", "\n"));
			
			// Final alphas are set first, so a fade that is skipped still leaves the photo visible
			// and the gradient hidden.
			backgroundImage.setAlpha(1.0f);
			bottomGradient.setAlpha(1.0f);
			topGradient.setAlpha(1.0f);
			iconHighLowWrapper.setAlpha(1.0f);
			photographerSignature.setAlpha(1.0f);
			currentTempLabel.setAlpha(1.0f);
			weatherTimestampLabel.setAlpha(1.0f);			
			backgroundGradient.setAlpha(0.0f);
			// The fade's end listener enables scrolling, shows the menu and hides the spinner. In
			// this class, only that listener and the weather task's photo-already-set branch do
			// this.
			if (!forceLoadBackgroundImage){ // don't animate when the photo was already assigned to this location
				// One AlphaAnimation object is shared by all the views, so they fade together over
				// 1000 ms.
				AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);				
				animation.setDuration(1000);		
				// The plain gradient stays opaque under the fading photo and is hidden when the
				// animation ends.
				backgroundGradient.setAlpha(1.0f);
				backgroundImage.startAnimation(animation);
				bottomGradient.startAnimation(animation);
				topGradient.startAnimation(animation);
				iconHighLowWrapper.startAnimation(animation);
				captionLabel.startAnimation(animation);
				photographerSignature.startAnimation(animation);
				currentTempLabel.startAnimation(animation);
				weatherTimestampLabel.startAnimation(animation);
				
				// The listener is attached after startAnimation, but the end callback fires a
				// second later, so it is in place by then.
				animation.setAnimationListener(new Animation.AnimationListener() {					
					@Override
					public void onAnimationStart(Animation arg0) {
					}					
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}					
					@Override
					public void onAnimationEnd(Animation arg0) {
						// If the page was destroyed during the fade, the gradient is null and is
						// checked; the other views used here are not cleared in onDestroy.
						scrollView.setScrollingEnabled(true);
						moreButton.setVisibility(View.VISIBLE);
						progressSpinner.setVisibility(View.GONE);
						if (backgroundGradient != null)
							backgroundGradient.setAlpha(0.0f);
					}
				});
			}
		}
	}
	
	/**
	 * Maps the size and paper ids to a product name, price and finish, builds a checkout form that
	 * submits itself, logs an analytics event and opens the form in a browser as a data URI.
	 */
	private void launchOrder(int photoSizeId, int optionsId){
		Log.i("RACING_ELEMENTS", "photoSizeId: " + photoSizeId + ", optionsId: " + optionsId);
		String productName;
		String productPrice; // c_price_1 + total
		// Size ids 11, 12 and 13 pick the larger prints; any other id, the small print included,
		// falls to the default. For example, id 12 gives the large print at 129.00.
		switch(photoSizeId){
			case 11:
				productName = "Medium print, 30x45cm (12x18in)";
				productPrice = "89.00";
				break;	
			case 12:
				productName = "Large print, 40x60cm (16x24in)";
				productPrice = "129.00";
				break;	
			case 13:
				productName = "Extra Large print, 50x75cm (20x30in)";
				productPrice = "179.00";
				break;			
			default:
				productName = "Small print, 20x30cm (8x12in)";
				productPrice = "49.00";
				break;			
		}
		
		// Option 2 is metallic paper and 3 black-and-white paper; anything else, including 1,
		// gives the default semi-gloss paper.
		String productOptions;
		switch(optionsId){
			case 2:
				productOptions = "Metallic Paper (Pearlescent Finish)";
				break;
			case 3:
				productOptions = "True B&W Paper (Matte Finish)";
				break;
			default:
				productOptions = "E-Surface Paper (Semi-gloss Finish)";
				break;
		}
		
		
		// A random UUID serves as the order id, so each order gets a new one.
		String transactionId = UUID.randomUUID().toString();
		// The page submits its form on load, so opening the data URI goes straight to the checkout
		// page with the hidden fields filled in.
		String html = "<!DOCTYPE html><html><body onLoad=\"document.getElementById('form').submit()\">";
		html += "<form id=\"form\" target=\"_self\" method=\"POST\" action=\"https://www.2checkout.com/checkout/spurchase\">";
		html += "<input type=\"hidden\" name=\"c_prod_1\" value=\"10,1\" />";
		html += "<input type=\"hidden\" name=\"c_name_1\" value=\"1 " + productName + ", " + productOptions + "\" />";
		html += "<input type=\"hidden\" name=\"c_price_1\" value=\"" + productPrice + "\" />";
		html += "<input type=\"hidden\" name=\"c_tangible_1\" value=\"Y\" />";		
		html += "<input type=\"hidden\" name=\"c_description_1\" value=\"" + currentBackgroundPhotoPackImage.getImageName() + "\" />";
		html += "<input type=\"hidden\" name=\"cart_tangible\" value=\"Y\" />";
		html += "<input type=\"hidden\" name=\"id_type\" value=\"1\" />";
		html += "<input type=\"hidden\" name=\"demo\" value=\"N\" />";
		html += "<input type=\"hidden\" name=\"cart_order_id\" value=\"" + transactionId + "\" />";
		html += "<input type=\"hidden\" name=\"total\" value=\"" + productPrice + "\" />";
		html += "<input type=\"hidden\" name=\"ship_country\" value=\"\" />";
		html += "<input type=\"hidden\" name=\"sid\" value=\"" + "YOUR_SELLER_ID" + "\" />";
		html += "</form></body></html>";
		
		// Records a buy-a-print event in the analytics category used for the pager.
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		easyTracker.send(MapBuilder.createEvent("Weather Pager",     // Event category (required)
		                   "button_press",  // Event action (required)
		                   "buy_a_print",   // Event label
		                   null)            // Event value
		           .build()
		       );
		
		// The stock browser component is used if its package is installed; otherwise the intent
		// names the other browser's main activity.
		boolean hasStockBrowser = isAppInstalled("com.android.browser");

		// URLEncoder turns spaces into plus signs, which a data URI would keep literally, so they
		// are replaced with %20.
		String dataUri = "data:text/html;charset=utf-8,"
				+ URLEncoder.encode(html).replaceAll("\\+", "%20");
		
		Intent browserIntent = new Intent();
		if (hasStockBrowser)
			browserIntent.setClassName("com.android.browser",
					"com.android.browser.BrowserActivity");
		else
			browserIntent.setClassName("com.android.chrome", "com.android.chrome.Main");
		// The intent names an explicit component, so no chooser is shown.
		browserIntent.setAction(Intent.ACTION_VIEW);
		browserIntent.setDataAndType(Uri.parse(dataUri), "text/html");
		startActivity(browserIntent);
	}
	/**
	 * Returns true if the package manager knows the package, and false when it throws
	 * NameNotFoundException.
	 */
	private boolean isAppInstalled(String packageName) {
	    PackageManager pm = getActivity().getPackageManager();
	    boolean installed = false;
	    try {
	       pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	       installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	       installed = false;
	    }
	    return installed;
	}

	public int getSavedLocationIndex() {
		return savedLocationIndex;
	}

	/**
	 * onViewCreated overwrites this field from the fragment arguments, so a value set before then
	 * does not last.
	 */
	public void setSavedLocationIndex(int savedLocationIndex) {
		this.savedLocationIndex = savedLocationIndex;
	}

	/**
	 * Holds the three results of one load. onPostExecute counts the load as successful only when
	 * all three are non-null.
	 */
	public class WeatherResponses {
		public StatusWeatherData currentWeatherData;
		public WeatherForecastResponse dailyForecastWeatherData;
		public WeatherForecastResponse hourlyForecastWeatherData;
	}

	/**
	 * Fetches current, daily and hourly weather in the background, then fills the screen on the
	 * main thread. The first time a load succeeds with no photo set, it also picks and shows one.
	 */
	private class LoadWeatherForLocation extends AsyncTask<Void, Void, WeatherResponses> {	
		 
		@Override
		protected WeatherResponses doInBackground(Void ... params) {
			WeatherResponses responses = new WeatherResponses();
			WeatherForecastResponse hourlyData = null;
			
			// A saved city is queried by its city id for all three results.
			if (savedLocation != null)
			{
				responses.currentWeatherData = owmClient.currentWeatherAtCity(savedLocation.getCityId());
				responses.dailyForecastWeatherData = owmClient.dailyForecastWeatherAtCity(savedLocation.getCityId());
				hourlyData = owmClient.hourlyForecastWeatherAtCity(savedLocation.getCityId()); 
			}	
			else
			{
				// The current-location page first gets current weather for the stored location.
				// Forecasts are requested only if that response carries an id, so an early failure
				// leaves both forecasts null.
				responses.currentWeatherData = owmClient.currentWeatherAtLocation(BaseApplication.getInstance().getCurrentLocation());			
				if (responses.currentWeatherData != null && responses.currentWeatherData.hasId()){
					// forecasts are requested by the city id of the current weather
					responses.dailyForecastWeatherData = owmClient.dailyForecastWeatherAtCity(responses.currentWeatherData.getId());					
					hourlyData = owmClient.hourlyForecastWeatherAtCity(responses.currentWeatherData.getId());				
				}
			}		
			
			// The hourly list is replaced by OwmClientWrapper.smoothHourlyData's result before it
			// is stored.
			if (hourlyData != null){
				hourlyData.setForecasts(OwmClientWrapper.smoothHourlyData(hourlyData.getForecasts()));
				responses.hourlyForecastWeatherData = hourlyData;
			}
			
			// The daily forecast is replaced by the result of removePastDayForecasts, which
			// receives the current data and the page's timezone; this runs only when both are
			// present.
			if ((responses.currentWeatherData != null) && (responses.dailyForecastWeatherData != null)){
				responses.dailyForecastWeatherData = OwmClientWrapper.removePastDayForecasts(responses.currentWeatherData, responses.dailyForecastWeatherData, timezone);
			}
			
			// The result is returned even when some parts are null; onPostExecute decides between
			// success and failure.
			return responses;
		}
		
		/**
		 * Runs on the main thread. If any part of the result is missing, it reports why and hides
		 * the spinner. Otherwise it stores the data, fills every label in the chosen units and,
		 * when no photo is set yet, assigns one.
		 */
		@Override
		protected void onPostExecute(WeatherResponses responses) {	
			
			// A missing location is reported in the title. With a location but no network, a toast
			// is shown. With a network, a dialog offers a retry or the news screen.
			if (responses.currentWeatherData == null || responses.dailyForecastWeatherData == null || responses.hourlyForecastWeatherData == null){
				// check for network connection.
				if (savedLocation == null && BaseApplication.getInstance().getCurrentLocation() == null)
					locationLabel.setText("Location Unavailable");
				else {					
					// The fragment may have detached while the request ran; with no activity, no
					// dialog or toast is shown.
					if (getActivity() != null)
					{
						ConnectivityManager cm =(ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = cm.getActiveNetworkInfo();

						// if no network is available networkInfo will be null
						// if multiple connections are available networkInfo will
						// provide the best connection
						if (networkInfo != null  
							&& networkInfo.isConnectedOrConnecting()) {
							// Retry starts a new task instance; the other button opens the news
							// screen on WeatherActivity if the fragment is still attached.
							new AlertDialog.Builder(getActivity())
						    .setTitle(R.string.weather_unavailable_header)
						    .setMessage(R.string.weather_unavailable_message)
						    .setPositiveButton(R.string.weather_unavailable_try_again, new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int id) {
							    	weatherTask = new LoadWeatherForLocation();
									weatherTask.execute();
							    }
						    })
						    .setNegativeButton(R.string.weather_unavailable_news_and_chatter, new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int id) {
							    	if (getActivity() != null)
							    		((WeatherActivity)getActivity()).onViewNews(null);
							    }
						    })
						    .show();
						}else{
							// no network connection available
							Toast.makeText(getActivity(), "No internet connection available", Toast.LENGTH_LONG).show();			
							Log.e("RACING_ELEMENTS", "checkConnection - no connection found");
						}						
					}						
				}
				// The spinner is hidden on every failure path, but scrolling and the menu stay
				// off.
				progressSpinner.setVisibility(View.GONE);
			}
			else{ // if we have all the weather data
				// The fragment's state is left unchanged if the task was cancelled, as onDestroy
				// does.
				if (isCancelled()) // the task was cancelled, don't update the screen
					return;
								
				// Stored before LoadSelectedForecastData, which reads weatherData.
				weatherData = responses;
				
				LoadSelectedForecastData();
				// On the current-location page, the title is the response's name. A geocoder
				// locality for the stored coordinates replaces it when one is found, and "Unknown
				// Location" is used when there is no name.
				if (savedLocation == null){
					if (responses.currentWeatherData.hasName()){
						locationLabel.setText(responses.currentWeatherData.getName());
						if (BaseApplication.getInstance().getCurrentLocation() != null && getActivity() != null){
							Geocoder gcd = new Geocoder(getActivity(), Locale.getDefault());
							try {
								// Asks for at most one address; an I/O failure keeps the name from
								// the weather response.
								List<Address> addresses = gcd.getFromLocation(BaseApplication.getInstance().getCurrentLocation().getLatitude(), BaseApplication.getInstance().getCurrentLocation().getLongitude(), 1);						
								if (addresses.size() > 0)
									locationLabel.setText(addresses.get(0).getLocality());
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}					
					else
						locationLabel.setText("Unknown Location");
				}
				else{
					locationLabel.setText(savedLocation.getName());
				}
				
				// Current temperature and conditions come from the first hourly entry, and the
				// high/low from the first daily entry, so both lists must hold at least one entry.
				ForecastWeatherData firstHourlyForecast = responses.hourlyForecastWeatherData.getForecasts().get(0);
				ForecastWeatherData firstDailyForecast = responses.dailyForecastWeatherData.getForecasts().get(0);
				
				// Photo-queue weather type, used unchanged when the first condition has no icon.
				String weatherType = "Dry";  
		        
				if (firstHourlyForecast.hasWeatherConditions()){
					WeatherData.WeatherCondition firstCondition = firstHourlyForecast.getWeatherConditions().get(0); 
					
					if(firstCondition.hasDescription())							
							currentConditionsLabel.setText(BaseApplication.capitalizeString(firstCondition.getDescription()));
					else
						currentConditionsLabel.setText("");
							
					// The icon name gives both the glyph shown in the weather font and the weather
					// type used to choose the photo.
					if (firstCondition.hasIconName()){
						iconLabel.setText(OwmClient.icoweatherStringForOpenWeatherMapConditionIcon(firstCondition.getIconName()));
						iconLabel.setTypeface(BaseApplication.getInstance().getIcoWeatherFont());
						
						weatherType = OwmClient.photoQueueWeatherTypeForOpenWeatherMapConditionIcon(firstCondition.getIconName());
					}
					else
						iconLabel.setText("");
				}
				else{
					currentConditionsLabel.setText("");
					iconLabel.setText("");
				}
				
				// Each source value is in kelvin, millimetres, m/s or hPa, so metric mode formats
				// converted temperatures and the raw values.
				if (BaseApplication.getInstance().getUsesCelsius())
				{
					if (firstHourlyForecast.hasMain() && firstHourlyForecast.getMain().hasTempMax())
						currentTempLabel.setText(String.format("%.0f\u00b0", OwmClient.kelvinToCelsius(firstHourlyForecast.getMain().getTempMax())));
					else
						currentTempLabel.setText("");
			        
					if (firstDailyForecast.hasTemp() && firstDailyForecast.getTemp().hasTempMax() && firstDailyForecast.getTemp().hasTempMin())
						highLowLabel.setText(Html.fromHtml(String.format("<b>%.0f\u00b0</b> / %.0f\u00b0", OwmClient.kelvinToCelsius(firstDailyForecast.getTemp().getTempMax()), OwmClient.kelvinToCelsius(firstDailyForecast.getTemp().getTempMin()))));
					else
						highLowLabel.setText("");
					
					// Integer.MIN_VALUE stands for no precipitation value, which is shown as
					// "none".
					if (responses.currentWeatherData.getPrecipitation() == Integer.MIN_VALUE) // if no value is given, in mm 
						rainNext3HoursLabel.setText("none");
					else
						rainNext3HoursLabel.setText(String.format("%d mm", responses.currentWeatherData.getPrecipitation())); 
						
					if (responses.currentWeatherData.hasWind()) // in m/s
						windLabel.setText(String.format("%.2f m/s", responses.currentWeatherData.getWindSpeed()));
					else
						windLabel.setText("");
					
					if (responses.currentWeatherData.hasMain() && responses.currentWeatherData.getMain().hasPressure()) // in hPa
						pressureLabel.setText(String.format("%.1f hpa", responses.currentWeatherData.getMain().getPressure()));
					else
						pressureLabel.setText("");
				}
				else // Fahrenheit
				{
					if (firstHourlyForecast.hasMain() && firstHourlyForecast.getMain().hasTempMax())
			        	currentTempLabel.setText(String.format("%.0f\u00b0", OwmClient.kelvinToFahrenheit(firstHourlyForecast.getMain().getTempMax())));
					else
						currentTempLabel.setText("");
			        
					if (firstDailyForecast.hasTemp() && firstDailyForecast.getTemp().hasTempMax() && firstDailyForecast.getTemp().hasTempMin())
						highLowLabel.setText(Html.fromHtml(String.format("<b>%.0f\u00b0</b> / %.0f\u00b0", OwmClient.kelvinToFahrenheit(firstDailyForecast.getTemp().getTempMax()), OwmClient.kelvinToFahrenheit(firstDailyForecast.getTemp().getTempMin()))));
					else
						highLowLabel.setText("");	
					
					// Imperial conversions: 5 mm times 0.0393701 shows 0.20 in, 10 m/s times
					// 2.23694 shows 22 mph, and 1013 hPa times 0.02953603 shows 29.92 in.
					if (responses.currentWeatherData.getPrecipitation() == Integer.MIN_VALUE) // if no value is given, in mm 
						rainNext3HoursLabel.setText("none");
					else
						rainNext3HoursLabel.setText(String.format("%.2f in", responses.currentWeatherData.getPrecipitation() * 0.0393701f)); 
						
					if (responses.currentWeatherData.hasWind()) // in m/s
						windLabel.setText(String.format("%.0f mph", responses.currentWeatherData.getWindSpeed() * 2.23694));
					else
						windLabel.setText("");
					
					if (responses.currentWeatherData.hasMain() && responses.currentWeatherData.getMain().hasPressure()) // in hPa
						pressureLabel.setText(String.format("%.2f in", responses.currentWeatherData.getMain().getPressure() * 0.02953603));
					else
						pressureLabel.setText("");
					
				}
				
				// Humidity is formatted with no decimals and a literal percent sign (%% in the
				// format string).
				if (responses.currentWeatherData.hasMain() && responses.currentWeatherData.getMain().hasHumidity()) // in %
					humidityLabel.setText(String.format("%.0f%%", responses.currentWeatherData.getMain().getHumidity()));
				else
					humidityLabel.setText("");
							
				
				// Sunrise and sunset are epoch seconds formatted in the page's timezone, always
				// with the 12-hour pattern.
				if (responses.currentWeatherData.hasSys()){
					sunriseLabel.setText(BaseApplication.getInstance().getDateString(responses.currentWeatherData.getSys().getSunrise(), "h:mm a", timezone));
					sunsetLabel.setText(BaseApplication.getInstance().getDateString(responses.currentWeatherData.getSys().getSunset(), "h:mm a", timezone));
				}
				else{
					sunriseLabel.setText("");
					sunsetLabel.setText("");
				}
							
				// A photo is picked only when none is set. This happens on the first load with no
				// photo reused from this session, or after refreshPhoto.
				if (currentBackgroundPhotoPackImage == null){
					// Select the background image
					PhotoQueueDataSource pqData = new PhotoQueueDataSource();
					
					// If the queue for this weather type is empty, it is reloaded and tried once
					// more; if it is still empty, no photo is shown and scrolling stays off.
					PhotoQueue nextPhoto = pqData.dequeueRandomPhotoForWeatherType(weatherType);
					if (nextPhoto == null){
						pqData.reloadPhotoQueueForWeatherType(weatherType);
						nextPhoto = pqData.dequeueRandomPhotoForWeatherType(weatherType);
					}
					
					if (nextPhoto != null)
					{
						// add a PhotoForLocation record
						PhotoForLocation pfl = new PhotoForLocation();		
						// The record uses city id 0 for the current-location page, matching the
						// lookup in LoadPreviousBackgroundImageForLocation.
						pfl.setCityId(savedLocation == null ? 0 : savedLocation.getCityId());
						pfl.setPhotoPackImageId(nextPhoto.getPhotoPackImageId());
						pfl.setPhotoPackId(nextPhoto.getPhotoPackId());
						// Tagging the record with the session id lets a later session spot it and
						// replace the photo.
						pfl.setSessionId(BaseApplication.getInstance().getSessionId());
						
						PhotoForLocationDataSource pflData = new PhotoForLocationDataSource();
						// The record is stored before the photo is displayed, so pages created
						// later in this session find and reuse it.
						pflData.insert(pfl);
						
						// Load and display the new image
						currentBackgroundPhotoPackImage = getPhotoPackImageById(pfl.getPhotoPackImageId());		
						
						// The main image and photographer signature are set here; the blur task
						// fills the caption and description and makes the layers visible.
						if (backgroundImage != null && currentBackgroundPhotoPackImage != null){											
							backgroundImage.setImageResource(getResources().getIdentifier(currentBackgroundPhotoPackImage.getImageNameForAndroidResource(), "drawable", "com.selvilor.racingelements"));
							backgroundImage.setImageCenter(currentBackgroundPhotoPackImage.getiPhone4CenterPoint());
							photographerSignature.setImageResource(getResources().getIdentifier("signature_" + currentBackgroundPhotoPackImage.getPhotographer().toLowerCase(Locale.US), "drawable", "com.selvilor.racingelements"));
						}
						// forceLoadBackgroundImage is not set on this path, so the blur task fades
						// the photo in.
						blurTask = new LoadBlurredBackgroundImage();
						blurTask.execute();
						
						// mark the photo as used
						pqData.delete(nextPhoto);
					}
				}
				else{
					// A photo is already shown, so the page becomes interactive here, because no
					// fade will run to do it.
					scrollView.setScrollingEnabled(true);

					moreButton.setVisibility(View.VISIBLE);
					progressSpinner.setVisibility(View.GONE);
				}
			}
		}
	}
	
}

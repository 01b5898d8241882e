/*
 * Drives a home-screen widget that shows the clock, local weather and a weather-matched background
 * photo. A repeating one-second alarm, started in onEnabled and cancelled in onDisabled,
 * broadcasts a custom action. onReceive handles that action only while the screen is on and
 * redraws every instance through updateAppWidgets. Each redraw first calls
 * UpdateLocationAndWeather, which at most once per interval asks for a single network location
 * fix; the fix's listener starts LoadWeatherForLocation, which publishes into the static responses
 * field that later redraws read. State is kept in static fields because a receiver object does not
 * outlive its broadcast, and the photo pick is persisted with a session id held in shared
 * preferences.
 */
package com.selvilor.racingelements;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.RemoteViews;

import com.selvilor.owmclient.ForecastWeatherData;
import com.selvilor.owmclient.OwmClient;
import com.selvilor.owmclient.StatusWeatherData;
import com.selvilor.owmclient.WeatherData;
import com.selvilor.owmclient.WeatherForecastResponse;
import com.gartator.racingelements.database.PhotoForLocation;
import com.gartator.racingelements.database.PhotoForLocationDataSource;
import com.gartator.racingelements.database.PhotoPackImage;
import com.gartator.racingelements.database.PhotoPackImageDataSource;
import com.gartator.racingelements.database.PhotoQueue;
import com.gartator.racingelements.database.PhotoQueueDataSource;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

public class CustomAppWidgetProvider extends AppWidgetProvider {
 
  /**
   * Shared formatters for the clock label; the US locale keeps the digits and the AM/PM marker
   * fixed whatever the device language is.
   */
  private static final SimpleDateFormat df12 = new SimpleDateFormat("h:mm a", Locale.US);
  private static final SimpleDateFormat df24 = new SimpleDateFormat("H:mm", Locale.US);
  private static final String LOG_TAG = "RacingElementsWidget";
  
  /**
   * Custom action used both to build the alarm's PendingIntent and to recognise the broadcast in
   * onReceive, so the two uses must stay identical.
   */
  private static String WEATHER_WIDGET_UPDATE = "com.selvilor.racingelements.widget.WEATHER_WIDGET_UPDATE";
  /**
   * Bundle of the three weather results; onPostExecute stores one only when all three parts are
   * non-null, and updateAppWidgets relies on that.
   */
  public class WeatherResponses {
    public StatusWeatherData currentWeatherData;
    public WeatherForecastResponse dailyForecastWeatherData;
    public WeatherForecastResponse hourlyForecastWeatherData;
  }
  
  /**
   * Geocoder result for the latest fix; it is cleared on every new fix so the next redraw looks it
   * up again, and it stays null after a failed lookup so the lookup is retried.
   */
  private static List<Address> addressesForLocation;
  private static Location currentLocation = null;
  private static PhotoPackImage currentBackgroundPhotoPackImage = null;
  /**
   * Time of the last weather request, set when the request starts rather than when it completes.
   */
  private static DateTime lastWeatherUpdateTime = null;
  private static WeatherResponses responses;
  
  /**
   * Alarm broadcasts that arrive while the screen is off are ignored, so the widget is not redrawn
   * every second in that state; all actions still pass through the base class dispatch first.
   */
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
    if (WEATHER_WIDGET_UPDATE.equals(intent.getAction())){
      PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
      
      if (pm.isScreenOn()) {
        Log.d(LOG_TAG, "Clock update");
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);  
        updateAppWidgets(context, appWidgetManager, appWidgetIds);
      }
    }
  }

  private PendingIntent createClockTickIntent(Context context) {
    Intent intent = new Intent(WEATHER_WIDGET_UPDATE);
    // Request code 0 with FLAG_UPDATE_CURRENT yields a matching PendingIntent on each call, which
    // is what lets onDisabled cancel the alarm set in onEnabled.
    PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    return pending;
  }

  @Override
  public void onDisabled(Context context){
    super.onDisabled(context);
    Log.d(LOG_TAG, "Widget Provider disabled. Turning off timer");
    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
    alarmManager.cancel(createClockTickIntent(context));
  }
  
  @Override
  public void onEnabled(Context context) {
    super.onEnabled(context);
    Log.d(LOG_TAG, "Widget Provider enabled.  Starting timer to update widget every second");
    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    Calendar calendar = Calendar.getInstance(); 
    calendar.setTimeInMillis(System.currentTimeMillis()); 
    calendar.add(Calendar.SECOND, 1);
    // RTC alarms do not wake the device; the first tick comes one second from now and later ones
    // follow every 1000 ms.
    alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), 1000,
        createClockTickIntent(context));
  }
  /**
   * Left empty: redraws come only from the one-second alarm handled in onReceive.
   */
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager,
      int[] appWidgetIds) {
  }
  
  /**
   * Builds one RemoteViews and pushes it to every id passed in. The clock is always set. Weather
   * fields are set only when responses is non-null, and the background is set whenever a photo is
   * cached, so before the first weather load the widget shows only the time.
   */
  private void updateAppWidgets(Context context, AppWidgetManager appWidgetManager,
      int[] appWidgetIds) {
    
    // Called first so that a weather request may be started, but its result arrives asynchronously
    // and appears only on a later tick.
    UpdateLocationAndWeather(context);
    String currentTime;
    if (DateFormat.is24HourFormat(context)) {
      
      currentTime = df24.format(new Date());
    } else {
      currentTime = df12.format(new Date());
    }
    
    RemoteViews views = new RemoteViews(context.getPackageName(),
        R.layout.appwidget);
    views.setTextViewText(R.id.appwidget_timestamp_label, currentTime);
    if (responses != null) {
    
      // The weather service's place name is shown first, then replaced below by the geocoded
      // locality whenever one is available.
      if (responses.currentWeatherData.hasName()) {
        views.setTextViewText(R.id.appwidget_title, responses.currentWeatherData.getName());
        if (currentLocation != null) {
          if (context != null) {
            if (addressesForLocation == null) {
              Geocoder gcd = new Geocoder(context, Locale.getDefault());
              try {
                // Asks for at most one address; a failure only prints the stack trace and leaves
                // the cache null.
                addressesForLocation = gcd.getFromLocation(BaseApplication.getInstance().getCurrentLocation().getLatitude(),
                    BaseApplication.getInstance().getCurrentLocation().getLongitude(), 1);
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
          }
        }
        if (addressesForLocation != null && addressesForLocation.size() > 0) {
          views.setTextViewText(R.id.appwidget_title, addressesForLocation.get(0).getLocality());
        }
        
      } else {
        views.setTextViewText(R.id.appwidget_title, "Unknown Location");
      }
      
      // The first hourly entry is read as the current reading and the first daily entry as today,
      // after the task has smoothed the hourly data and dropped past days.
      ForecastWeatherData currentForecast = responses.hourlyForecastWeatherData.getForecasts().get(0);
      ForecastWeatherData todaysForecast = responses.dailyForecastWeatherData.getForecasts().get(0);
      
      // Fallback photo category, used when the current condition has no icon name.
      String weatherType = "Dry";
      
      if (currentForecast.hasWeatherConditions() ) {
        WeatherData.WeatherCondition currentCondition = currentForecast.getWeatherConditions().get(0);
        if (currentCondition.hasDescription()) {
          views.setTextViewText(R.id.appwidget_conditions, BaseApplication.capitalizeString(currentCondition.getDescription()));
        } else {
          views.setTextViewText(R.id.appwidget_conditions, "");
        }
        if (currentCondition.hasIconName()) {
          views.setImageViewBitmap(R.id.appwidget_icon, buildIcon(context, OwmClient.icoweatherStringForOpenWeatherMapConditionIcon(currentCondition.getIconName())));
          weatherType = OwmClient.photoQueueWeatherTypeForOpenWeatherMapConditionIcon(currentCondition.getIconName());
        } else {
          views.setImageViewResource(R.id.appwidget_icon, 0);
        }
      } else {
        views.setTextViewText(R.id.appwidget_conditions, "");
        views.setImageViewResource(R.id.appwidget_icon, 0);
      }
      
      SharedPreferences settings = context.getSharedPreferences(BaseApplication.PREFS_NAME, 0);
      boolean usesCelsius = settings.getBoolean("usesCelsius", false);
      if (usesCelsius) {
        // The current temperature comes from the hourly entry's maximum; %.0f rounds to whole
        // degrees, so a converted 20.5 prints as 21°.
        if (currentForecast.hasMain() && currentForecast.getMain().hasTempMax()) {
          views.setTextViewText(R.id.appwidget_current_temp, String.format("%.0f°", OwmClient.kelvinToCelsius(currentForecast.getMain().getTempMax())));
        } else {
          views.setTextViewText(R.id.appwidget_current_temp, "");
        }
        // High and low are shown only when both exist, with the high wrapped in bold through
        // Html.fromHtml.
        if (todaysForecast.hasTemp() && todaysForecast.getTemp().hasTempMax() && todaysForecast.getTemp().hasTempMin()) {
          views.setTextViewText(R.id.appwidget_high_low, Html.fromHtml(String.format("<b>%.0f°</b> / %.0f°", OwmClient.kelvinToCelsius(todaysForecast.getTemp().getTempMax()), OwmClient.kelvinToCelsius(todaysForecast.getTemp().getTempMin()))));
        } else  {
          views.setTextViewText(R.id.appwidget_high_low, "");
        }
      } else {
        // Same layout as the Celsius branch but converted to Fahrenheit; an unset preference falls
        // into this branch.
        if (currentForecast.hasMain() && currentForecast.getMain().hasTempMax()) {
          views.setTextViewText(R.id.appwidget_current_temp, String.format("%.0f°", OwmClient.kelvinToFahrenheit(currentForecast.getMain().getTempMax())));
        } else {
          views.setTextViewText(R.id.appwidget_current_temp, "");
        }
        if (todaysForecast.hasTemp() && todaysForecast.getTemp().hasTempMax() && todaysForecast.getTemp().hasTempMin()) {
          views.setTextViewText(R.id.appwidget_high_low, Html.fromHtml(String.format("<b>%.0f°</b> / %.0f°", OwmClient.kelvinToFahrenheit(todaysForecast.getTemp().getTempMax()), OwmClient.kelvinToFahrenheit(todaysForecast.getTemp().getTempMin()))));
        } else  {
          views.setTextViewText(R.id.appwidget_high_low, "");
        }
      }
      // A photo is chosen only when none is cached; onPostExecute clears the cache after each
      // successful load, so the next tick picks one for the new weather type.
      if (currentBackgroundPhotoPackImage == null) {
        LoadNewBackgroundPhoto(context, weatherType);
      }
      
    } 
    if (currentBackgroundPhotoPackImage != null) {
      // Drawables are resolved by name at runtime, the signature as "signature_" plus the
      // lowercased photographer; getIdentifier returns 0 when no drawable matches.
      views.setImageViewResource(R.id.appwidget_background_gradient, context.getResources().getIdentifier(
          currentBackgroundPhotoPackImage.getImageNameForAndroidResource(), "drawable", "com.selvilor.racingelements"));
      views.setImageViewResource(R.id.photographer_signature, context.getResources().getIdentifier(
          "signature_" + currentBackgroundPhotoPackImage.getPhotographer().toLowerCase(Locale.US), "drawable", "com.selvilor.racingelements"));
    }
    
    // Tapping the background opens WeatherActivity.
    Intent intent = new Intent(context, WeatherActivity.class);
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
    views.setOnClickPendingIntent(R.id.appwidget_background_gradient, pendingIntent);
    for (int i = 0; i < appWidgetIds.length; i++) {
      int appWidgetId = appWidgetIds[i];
      appWidgetManager.updateAppWidget(appWidgetId, views);
    }
  }

  /**
   * Keeps one persisted pick under city id 0. A stored pick is reused only while its session id
   * matches the current one; otherwise it is deleted and a random photo for the weather type is
   * taken from the queue, which is refilled once if empty. The new pick is recorded with the
   * session id and removed from the queue so it is not repeated until the next reload. If nothing
   * can be dequeued, the cached image stays null and the next tick tries again.
   */
  private synchronized void LoadNewBackgroundPhoto(Context context, String weatherType) {
    PhotoForLocationDataSource pflData = new PhotoForLocationDataSource();
    PhotoForLocation pfl = pflData.findPhotoForCityId(0L);
    
    if (pfl != null) {
      // getSessionId may roll over to a new id here, and that is what expires an older pick.
      if (!pfl.getSessionId().equalsIgnoreCase(getSessionId(context))) {
        pflData.delete(pfl);
        pfl = null;
      }
    }
    if (pfl != null) {
      
      currentBackgroundPhotoPackImage = getPhotoPackImageById(pfl.getPhotoPackImageId());
    } else {
      PhotoQueueDataSource pqData = new PhotoQueueDataSource();
      PhotoQueue nextPhoto = pqData.dequeueRandomPhotoForWeatherType(weatherType);
      if (nextPhoto == null) {
        
        pqData.reloadPhotoQueueForWeatherType(weatherType);
        nextPhoto = pqData.dequeueRandomPhotoForWeatherType(weatherType);
      }
      if (nextPhoto != null) {
        PhotoForLocation newPfl = new PhotoForLocation();
        newPfl.setCityId(0L);
        newPfl.setPhotoPackImageId(nextPhoto.getPhotoPackImageId());
        newPfl.setPhotoPackId(nextPhoto.getPhotoPackId());
        newPfl.setSessionId(getSessionId(context));
        pflData.insert(newPfl);
        currentBackgroundPhotoPackImage = getPhotoPackImageById(newPfl.getPhotoPackImageId());
        pqData.delete(nextPhoto);
      }
    }
  }

  private void UpdateLocationAndWeather(Context context) {
    
    // Until a full response exists, a new request may start every minute; after that, only every
    // 30 minutes. Example: a request that began with no data yet is retried one minute later,
    // while data that loaded successfully is refreshed once 30 minutes have passed.
    if (lastWeatherUpdateTime == null || MinutesSince(lastWeatherUpdateTime) >= (responses == null ? 1 : 30)) {
      Log.d(LOG_TAG, "Weather update");
      lastWeatherUpdateTime = new DateTime();
      // A single fix is requested from the network provider; with a null looper the callback runs
      // on the calling thread's looper.
      LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

      // Define a listener that responds to location updates
      LocationListener locationListener = new LocationListener() {
          public void onLocationChanged(Location location) {
            // Called when a new location is found by the network location provider.
              currentLocation = location;
              addressesForLocation = null;
              // Each fix starts its own task, which reads the position from the static
              // currentLocation field.
              LoadWeatherForLocation weatherTask = new LoadWeatherForLocation();
              weatherTask.execute();
          }

          public void onStatusChanged(String provider, int status, Bundle extras) {}

          public void onProviderEnabled(String provider) {}

          public void onProviderDisabled(String provider) {}
        };

        // Register the listener with the Location Manager to receive location updates
        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);  
    }
  }
  
  private PhotoPackImage getPhotoPackImageById(long photoPackImageId) {
    PhotoPackImageDataSource imageTable = new PhotoPackImageDataSource();
    return imageTable.findByImageId(photoPackImageId);
  }
  
  /**
   * Fetches current conditions, then daily and hourly forecasts for the returned city id. The
   * forecasts are requested only when the current data carries an id, so a failed first call
   * leaves both of them null.
   */
  private class LoadWeatherForLocation extends AsyncTask<Void, Void, WeatherResponses> 
  {

    protected WeatherResponses doInBackground(Void... params) {
      
      WeatherResponses currentResponses = new WeatherResponses();
      
      OwmClientWrapper owmClient = new OwmClientWrapper();
      currentResponses.currentWeatherData = owmClient.currentWeatherAtLocation(currentLocation);
      if (currentResponses.currentWeatherData != null && currentResponses.currentWeatherData.hasId()) {
        currentResponses.dailyForecastWeatherData = owmClient.dailyForecastWeatherAtCity(currentResponses.currentWeatherData.getId());
        WeatherForecastResponse hourlyData = owmClient.hourlyForecastWeatherAtCity(currentResponses.currentWeatherData.getId());
        if (hourlyData != null) {
          // Hourly entries are smoothed before they are stored.
          hourlyData.setForecasts(OwmClientWrapper.smoothHourlyData(hourlyData.getForecasts()));
          currentResponses.hourlyForecastWeatherData = hourlyData;
        }
      }
      
      if (currentResponses.currentWeatherData != null && currentResponses.dailyForecastWeatherData != null) {
        // Drops daily entries already in the past relative to the current data, so that index 0
        // can be read as today.
        currentResponses.dailyForecastWeatherData = OwmClientWrapper.removePastDayForecasts(currentResponses.currentWeatherData, currentResponses.dailyForecastWeatherData, null);
      }
      
      return currentResponses;
    }

    protected void onPostExecute(WeatherResponses currentResponses) {
      // Incomplete results are dropped and the previous responses stay on screen; because
      // lastWeatherUpdateTime was set when the request began, the retry waits one or 30 minutes as
      // decided in UpdateLocationAndWeather.
      if (currentResponses.currentWeatherData != null 
          && currentResponses.dailyForecastWeatherData != null
          && currentResponses.hourlyForecastWeatherData != null) {
        responses = currentResponses;
        currentBackgroundPhotoPackImage = null;
        Log.d(LOG_TAG, "After weather load, reset background photo");
      }
      
      
    }
 }
  
  private DateTime getLastGetSessionId(Context context) {
    SharedPreferences settings = context.getSharedPreferences(BaseApplication.PREFS_NAME, 0);
    // With no saved timestamp the current time is used, so zero minutes have passed and that call
    // generates no new id.
    long timestamp = settings.getLong("lastGetSessionId", new DateTime().getMillis());
    return new DateTime(timestamp);
  }

  private void setLastGetSessionId(Context context, DateTime value) {

    SharedPreferences settings = context.getSharedPreferences(BaseApplication.PREFS_NAME, 0);
    SharedPreferences.Editor editor = settings.edit();
    editor.putLong("lastGetSessionId", value.getMillis());
    // commit writes synchronously, so the value is stored before this method returns.
    editor.commit();
    
  }
  
  /**
   * Generates a new random id when at least 5 minutes have passed since the previous call, and
   * records the time of every call afterwards. Example: calls at minutes 0 and 3 share an id; a
   * call at minute 9 gets a new one because 6 minutes have passed since minute 3.
   */
  public String getSessionId(Context context) {
    if (MinutesSince(getLastGetSessionId(context)) >= 5) {
         setSessionId(context, UUID.randomUUID().toString());
    }
    setLastGetSessionId(context, new DateTime());
    return context.getSharedPreferences(BaseApplication.PREFS_NAME, 0).getString("sessionId", "");
  }
  
  private void setSessionId(Context context, String value) {
    SharedPreferences settings = context.getSharedPreferences(BaseApplication.PREFS_NAME, 0);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString("sessionId", value);
    editor.commit();
    
  }
  
  /**
   * Renders one glyph from the bundled weather icon font into a square bitmap sized by
   * font_size_35, loading the typeface on each call. Centre alignment puts x at half the size and
   * the baseline at the full size, so for 70 px the glyph is centred at 35 and sits on the bottom
   * edge at 70.
   */
  public Bitmap buildIcon(Context context, String weatherIconString) {
    
    int fontSize = (int) context.getResources().getDimension(R.dimen.font_size_35);
    
    Bitmap myBitmap = Bitmap.createBitmap(fontSize, fontSize, Bitmap.Config.ARGB_4444);
    Canvas myCanvas = new Canvas(myBitmap);
    Paint paint = new Paint();
    Typeface icoweather = Typeface.createFromAsset(context.getAssets(),"fonts/icoweather.ttf"); 
    paint.setAntiAlias(true);
    paint.setSubpixelText(true);
    paint.setTypeface(icoweather);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.WHITE);
    paint.setTextSize(fontSize);
    paint.setTextAlign(Paint.Align.CENTER);
    myCanvas.drawText(weatherIconString, fontSize/2, fontSize, paint);

    return myBitmap;
  }
  
  /**
   * Whole minutes from value to now, truncated, so 4 min 59 s counts as 4.
   */
  private int MinutesSince(DateTime value) {
    return Minutes.minutesBetween(value, new DateTime()).getMinutes();
  }
}

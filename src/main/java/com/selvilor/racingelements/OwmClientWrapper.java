/*
 * Fetches weather through OwmClient, adds a small cache, and offers two helpers that post-process
 * forecasts. The three city methods share one flow through the data field. Each looks up the
 * stored JSON for the city and weather type and rebuilds the response from it while it is at most
 * 600 seconds old. Otherwise it deletes the old row, fetches anew and stores the fresh JSON
 * stamped with the fetch time. The location method calls the client directly, with no cache, and
 * every fetch path prints exceptions and returns null instead of throwing.
 */
package com.selvilor.racingelements;

import android.location.Location;

import com.selvilor.owmclient.ForecastWeatherData;
import com.selvilor.owmclient.OwmClient;
import com.selvilor.owmclient.StatusWeatherData;
import com.selvilor.owmclient.WeatherData;
import com.selvilor.owmclient.WeatherForecastResponse;
import com.gartator.racingelements.database.WeatherCache;
import com.gartator.racingelements.database.WeatherCacheDataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will wrap the OWM Client and cache its responses in the weatherDataSource
 *
 */
public class OwmClientWrapper {
	/**
	 * Cache store shared by the three city lookups, queried by city id and weather type.
	 */
	WeatherCacheDataSource data = new WeatherCacheDataSource();

	/**
	 * The public endpoint for requesting the current weather based on the CityId
	 */
	public StatusWeatherData currentWeatherAtCity(long cityId) {
		StatusWeatherData weatherData = null;

		//Is in cache at all
		WeatherCache cache = data.findByCityId((int)cityId, WeatherCacheDataSource.WeatherType.CURRENT);
		
		// Seconds since the epoch, the same unit stored as the response date, so the freshness
		// test compares like with like.
		long unixTime = System.currentTimeMillis() / 1000L;
		// A row stays fresh for 600 seconds: stored at 1000, it is reused through time 1600 and
		// refetched from 1601. A row whose JSON fails to parse yields null here and is left in the
		// cache.
		if(cache != null && (cache.getResponseDate() + 600) >= unixTime) {
			try {
				JSONObject fetchedData = new JSONObject(cache.getResponseJSON());
				weatherData = new StatusWeatherData(fetchedData);
			} catch(JSONException e) {
				e.printStackTrace();
			}
		} else {
			if (cache != null) {
				// The row is removed before fetching, so if the fetch then fails the city has no
				// row and the next call fetches again.
				data.delete(cache);
			}
			OwmClient owm = new OwmClient();
			
			try {
				weatherData = owm.currentWeatherAtCity((int)cityId);
				
				//Cache the result for future use
				WeatherCache newCache = new WeatherCache();
				newCache.setCityId(cityId);
				newCache.setResponseDate(unixTime);
				newCache.setResponseJSON(weatherData.getResponseJSON());
				newCache.setWeatherType(WeatherCacheDataSource.WeatherType.CURRENT.getValue());
				data.insert(newCache);
			} catch(IOException e) {
				e.printStackTrace();
			} catch(JSONException e) {
				e.printStackTrace();
			} catch(Exception e) {
				// Any other failure, including one while building or inserting the cache row, is
				// only printed, so a result that was fetched is still returned even if caching it
				// fails.
				e.printStackTrace();
			}
		}
		
		return weatherData;
	}
	
	/**
	 * The public endpoint for requesting the weather forecast based on the CityId
	 */
	public WeatherForecastResponse dailyForecastWeatherAtCity(long cityId) {
		WeatherForecastResponse forecast = null;

		//Is in cache at all
		WeatherCache cache = data.findByCityId((int)cityId, WeatherCacheDataSource.WeatherType.DAILY_FORECAST);
		
		long unixTime = System.currentTimeMillis() / 1000L;
		if(cache != null && (cache.getResponseDate() + 600) >= unixTime) {
			try {
				JSONObject fetchedData = new JSONObject(cache.getResponseJSON());
				forecast = new WeatherForecastResponse(fetchedData);
			} catch(JSONException e) {
				e.printStackTrace();
			}
		} else {
			if (cache != null) {
				data.delete(cache);
			}
			OwmClient owm = new OwmClient();
			
			try {
				forecast = owm.dailyForecastWeatherAtCity((int)cityId);
				
				//Cache the result for future use
				WeatherCache newCache = new WeatherCache();
				newCache.setCityId(cityId);
				newCache.setResponseDate(unixTime);
				newCache.setResponseJSON(forecast.getResponseJSON());
				newCache.setWeatherType(WeatherCacheDataSource.WeatherType.DAILY_FORECAST.getValue());
				data.insert(newCache);
			} catch(IOException e) {
				e.printStackTrace();
			} catch(JSONException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return forecast;
	}
	
	/**
	 * The public endpoint for requesting the weather forecast based on the CityId
	 */
	public WeatherForecastResponse hourlyForecastWeatherAtCity(long cityId) {
		WeatherForecastResponse forecast = null;
		
		//Is in cache at all
		WeatherCache cache = data.findByCityId((int)cityId, WeatherCacheDataSource.WeatherType.THREE_HOUR_FORECAST);
		
		long unixTime = System.currentTimeMillis() / 1000L;
		if(cache != null && (cache.getResponseDate() + 600) >= unixTime) {
			try {
				JSONObject fetchedData = new JSONObject(cache.getResponseJSON());
				forecast = new WeatherForecastResponse(fetchedData);
			} catch(JSONException e) {
				e.printStackTrace();
			}
		} else {
			if (cache != null) {
				data.delete(cache);
			}
			OwmClient owm = new OwmClient();
			
			try {
				forecast = owm.hourlyForecastWeatherAtCity((int)cityId);
				
				//Cache the result for future use
				WeatherCache newCache = new WeatherCache();
				newCache.setCityId(cityId);
				newCache.setResponseDate(unixTime);
				newCache.setResponseJSON(forecast.getResponseJSON());
				newCache.setWeatherType(WeatherCacheDataSource.WeatherType.THREE_HOUR_FORECAST.getValue());
				data.insert(newCache);
			} catch(IOException e) {
				e.printStackTrace();
			} catch(JSONException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return forecast;
	}

	public StatusWeatherData currentWeatherAtLocation(Location currentLocation) {
		StatusWeatherData weatherData = null;
		// A null location skips the request and returns null; results here are never cached.
		if (currentLocation != null) {
			OwmClient owm = new OwmClient();
			
			try {
				weatherData = owm.currentWeatherForCoordinates(currentLocation.getLatitude(), currentLocation.getLongitude());
			} catch(IOException e) {
				e.printStackTrace();
			} catch(JSONException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return weatherData;
	}
	
	public static WeatherForecastResponse removePastDayForecasts(StatusWeatherData currentData, WeatherForecastResponse dailyForecastResponse, String timezone) {
		// Does nothing unless both responses are present, the forecast has entries and the current
		// data carries sys values; the same object is returned in every case, trimmed in place
		// when needed.
		if (dailyForecastResponse != null && dailyForecastResponse.hasForecasts() && currentData != null && currentData.hasSys()) {
			int firstIndex = 0;
			int index = -1;
			List<ForecastWeatherData> list = dailyForecastResponse.getForecasts();
			for (ForecastWeatherData data : list) {
				index++;
				Calendar forecastCal = Calendar.getInstance(); 
				// Forecast times are Unix seconds, hence the factor of 1000. Setting the timezone
				// after the time keeps the instant and moves the calendar fields into that zone; a
				// null timezone leaves the device default.
				forecastCal.setTime(new Date(data.getDateTime() * 1000L));
				if (timezone != null) {
					forecastCal.setTimeZone(TimeZone.getTimeZone(timezone));
				}
				Calendar dateCal = Calendar.getInstance();
				dateCal.setTime(new Date());
				if (timezone != null) {
					dateCal.setTimeZone(TimeZone.getTimeZone(timezone));
				}
				
				int dateDOY = dateCal.get(Calendar.DAY_OF_YEAR);
				int forecastDOY = forecastCal.get(Calendar.DAY_OF_YEAR);
				
				// The first entry after today's sunrise, or on today's date in the chosen zone,
				// becomes the new start, and every earlier entry is dropped as a past day. If none
				// match, firstIndex stays 0 and nothing is removed.
				if (data.getDateTime() > currentData.getSys().getSunrise() || (dateCal.get(Calendar.YEAR) == forecastCal.get(Calendar.YEAR) && dateDOY == forecastDOY)) {
					firstIndex = index;
					break;
				}
			}
			
			if(firstIndex > 0){
				dailyForecastResponse.setForecasts(list.subList(firstIndex, list.size()));
			}
		} 
		return dailyForecastResponse;
	}
	
	public static List<ForecastWeatherData> smoothHourlyData(List<ForecastWeatherData> list) {
		List<ForecastWeatherData> result = new ArrayList<ForecastWeatherData>();
		
		// Each adjacent pair becomes three hourly points: the first item, then clones at +1 h and
		// +2 h whose high moves a third of the gap per step. For highs 10 and 16, f is 2, giving
		// 10, 12 and 14. An empty or one-item input produces an empty result.
		for (int x = 0; x < list.size() - 1; x++) {
			ForecastWeatherData one = list.get(x);
			ForecastWeatherData two = list.get(x + 1);
			
			float high1;
			float high2;
			if (one.hasMain()) {
				high1 = one.getMain().getTempMax();
			} else {
				high1 = one.getTemp().getTempMax();
			}
			
			if (one.hasMain()) {
				high2 = two.getMain().getTempMax();
			} else {
				high2 = two.getTemp().getTempMax();
			}
			
			float f = (high2 - high1) / 3f;
			
			result.add(one);
			ForecastWeatherData n1;
			try {
				n1 = (ForecastWeatherData) one.clone();
				n1.setDateTime(one.getDateTime() + 3600);
				if (n1.hasMain()) {
					WeatherData.Main main = (WeatherData.Main) n1.getMain().clone();
					main.setTempMax(one.getMain().getTempMax() + f);
					n1.setMain(main);
				} else {
					WeatherData.Temp temp = (WeatherData.Temp) n1.getTemp().clone();
					temp.setTempMax(one.getTemp().getTempMax() + f);
					n1.setTemp(temp);
				}
				result.add(n1);
				
				ForecastWeatherData n2 = (ForecastWeatherData) one.clone();
				n2.setDateTime(one.getDateTime() + 7200);
				if (n2.hasMain()) {
					WeatherData.Main main = (WeatherData.Main) n2.getMain().clone();
					main.setTempMax(one.getMain().getTempMax() + 2f * f);
					n2.setMain(main);
				} else {
					WeatherData.Temp temp = (WeatherData.Temp) n1.getTemp().clone();
					temp.setTempMax(one.getTemp().getTempMax() + 2f * f);
					n2.setTemp(temp);
				}
				result.add(n2);
				
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		
		//Start one item before the first forecast that lies in the future
		int n = 0;
		for(int i = 0; i < result.size(); i++){
			ForecastWeatherData fw = result.get(i);
			Date dt = new Date(fw.getDateTime() * 1000L);
        	if(dt.after(new Date())){
        		// n points one entry before the first future entry, so the hour in progress stays
        		// visible. It becomes -1 when the very first entry is already in the future, and
        		// stays 0 when none is.
        		n = i-1;
        		break;
        	}			
		}
		
		if(n < 0){
			n = 0;
		}
		
		// With n above 0 and more than 24 entries after it, a 24-entry window is cut; otherwise
		// everything from n to the end is kept.
		if (n > 0 && result.size() > n + 24) { 
			result = result.subList(n, n + 24);
		} else {
			result = result.subList(n, result.size());
		}
		return result;
	}
}

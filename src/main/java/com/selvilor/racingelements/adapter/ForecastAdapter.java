/*
 * Turns a list of forecast entries into one display column per entry. Each column shows a day or
 * hour label in the given time zone, a weather glyph and a capitalized description taken from the
 * entry's first condition, and a temperature converted from Kelvin to the scale chosen in
 * BaseApplication. Daily forecasts show the maximum in bold with the minimum after it. Hourly
 * forecasts show only the maximum. getView inflates a new column on every call rather than reusing
 * convertView.
 */
package com.selvilor.racingelements.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvilor.owmclient.ForecastWeatherData;
import com.selvilor.owmclient.OwmClient;
import com.selvilor.owmclient.WeatherData;
import com.selvilor.racingelements.BaseApplication;
import com.selvilor.racingelements.R;

import java.util.List;
import java.util.Locale;

public class ForecastAdapter extends BaseAdapter {
	/**
	 * When this is null, getView does no binding at all and returns the convertView it was handed,
	 * which may be null.
	 */
	private Context context;
	private boolean isDaily;
	/**
	 * Stored as given, not copied, so getCount and getItem read the caller's list as it is at the
	 * time of each call.
	 */
	private List<ForecastWeatherData> forecastItems;
	/**
	 * Passed on to getDateString for every label; null is forwarded unchanged.
	 */
	private String timezone = null;

	public ForecastAdapter(Context ctx, List<ForecastWeatherData> items, boolean forecastIsDaily, String timezone) {
		context = ctx;
		isDaily = forecastIsDaily;
		this.timezone = timezone;
		forecastItems = items;
	}
	@Override
	public int getCount() {
		return forecastItems.size();
	}
	@Override
	public Object getItem(int position) {
		return forecastItems.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids are stable only while the list order stays the
		// same.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (context != null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null parent means the root's layout params from the XML are not
			// applied. It also discards any recycled view, so each call pays for a full inflate.
			convertView = inflater.inflate(R.layout.current_weather_forecast_column, null);
			ForecastWeatherData data = (ForecastWeatherData)getItem(position);
			
			TextView day = (TextView)convertView.findViewById(R.id.forecast_column_day);
			TextView condition = (TextView)convertView.findViewById(R.id.forecast_column_icon);
			TextView description = (TextView)convertView.findViewById(R.id.forecast_column_conditions);
			TextView temperature = (TextView)convertView.findViewById(R.id.forecast_column_temp);
			
			// Set up conditions glyph font
			condition.setTypeface(BaseApplication.getInstance().getIcoWeatherFont());
			if (!data.hasDateTime()) {
				// Entries without a date get an empty label rather than a stale one, since a new
				// view starts blank anyway.
				day.setText(""); // leave blank
			} else {
				if (isDaily) {
					// Uppercasing with Locale.US keeps the result from depending on the device
					// locale, where some languages map letters such as i differently.
					day.setText(BaseApplication.getInstance().getDateString(data.getDateTime(), "EEEE",timezone).toUpperCase(Locale.US));
				} else {
					// Under standard date pattern letters, "ha EEE" is hour plus AM/PM marker and
					// short weekday, so an uppercased label reads like 3PM MON.
					day.setText(BaseApplication.getInstance().getDateString(data.getDateTime(), "ha EEE",timezone).toUpperCase(Locale.US));
				}
			}
			// Weather conditions icon glyph
			if (data.hasWeatherConditions()) {
				// Only the first condition in the list is shown; any others are ignored.
				WeatherData.WeatherCondition cond = data.getWeatherConditions().get(0);
				if (cond.hasIconName()) {
					condition.setText(OwmClient.icoweatherStringForOpenWeatherMapConditionIcon(cond.getIconName()));
				} else {
					condition.setText("");
				}
				// Weather conditions description
				if (cond.hasDescription()) {
					description.setText(BaseApplication.capitalizeString(cond.getDescription()));
				} else {
					description.setText("");
				}
			} else {
				condition.setText("");
				description.setText("");
			}
			
			
			// Maximum temperature, plus minimum temperature for daily forecasts
			float currentTemp;
			// Entries without a main block take their values from getTemp() instead. The same
			// choice is repeated below for the minimum.
			if (data.hasMain()) {
				currentTemp = data.getMain().getTempMax();
			} else {
				currentTemp = data.getTemp().getTempMax();
			}
			if (isDaily) {
				float minTemp;
				if (data.hasMain()) {
					minTemp = data.getMain().getTempMin();
				} else {
					minTemp = data.getTemp().getTempMin();
				}
		    	if (BaseApplication.getInstance().getUsesCelsius()) {	    		
					// %.0f rounds to whole degrees half up, so a converted 20.5 shows as 21°.
					// Html.fromHtml is what renders the <b> tag, making only the maximum bold.
					temperature.setText(Html.fromHtml(String.format("<b>%.0f\u00b0</b> / %.0f\u00b0", OwmClient.kelvinToCelsius(currentTemp), OwmClient.kelvinToCelsius(minTemp))));
				} else {
					temperature.setText(Html.fromHtml(String.format("<b>%.0f\u00b0</b> / %.0f\u00b0", OwmClient.kelvinToFahrenheit(currentTemp), OwmClient.kelvinToFahrenheit(minTemp))));
				}
			} else {
		    	if (BaseApplication.getInstance().getUsesCelsius()) {	    		
					// Hourly columns need no markup, so the formatted text is set directly.
					temperature.setText(String.format("%.0f\u00b0",OwmClient.kelvinToCelsius(currentTemp)));
				} else {
					temperature.setText(String.format("%.0f\u00b0",OwmClient.kelvinToFahrenheit(currentTemp)));
				}
			}
		}
		return convertView;
	}
}

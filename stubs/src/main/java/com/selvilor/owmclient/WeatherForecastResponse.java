// Working stand-in for the OpenWeatherMap client library, which is not to be had.
package com.selvilor.owmclient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "forecast" or "forecast/daily" reply: its "list" as ForecastWeatherData entries.
 */
public class WeatherForecastResponse {
	private JSONObject json;
	private List<ForecastWeatherData> forecasts = new ArrayList<ForecastWeatherData>();

	public WeatherForecastResponse(JSONObject json) {
		this.json = json;
		JSONArray list = json.optJSONArray("list");
		for (int i = 0; list != null && i < list.length(); i++) {
			forecasts.add(new ForecastWeatherData(list.optJSONObject(i)));
		}
	}

	public boolean hasForecasts() {
		return !forecasts.isEmpty();
	}

	public List<ForecastWeatherData> getForecasts() {
		return forecasts;
	}

	public void setForecasts(List<ForecastWeatherData> forecasts) {
		this.forecasts = forecasts;
	}

	/**
	 * The reply with its list and count set to the forecasts held now.
	 */
	public String getResponseJSON() throws JSONException {
		JSONArray list = new JSONArray();
		for (ForecastWeatherData forecast : forecasts) {
			list.put(forecast.json);
		}
		json.put("list", list);
		json.put("cnt", forecasts.size());
		return json.toString();
	}
}

// Working stand-in for the OpenWeatherMap client library, which is not to be had.
package com.selvilor.owmclient;

import org.json.JSONObject;

/**
 * The current weather of one city, as the "weather" request returns it.
 */
public class StatusWeatherData extends WeatherData {
	public StatusWeatherData(JSONObject json) {
		super(json);
	}

	public boolean hasId() {
		return json.has("id");
	}

	public int getId() {
		return json.optInt("id");
	}

	public boolean hasName() {
		return json.has("name");
	}

	public String getName() {
		return json.optString("name");
	}

	public boolean hasSys() {
		return json.has("sys");
	}

	public Sys getSys() {
		return hasSys() ? new Sys(json.optJSONObject("sys")) : null;
	}

	public boolean hasWind() {
		return json.has("wind");
	}

	/**
	 * In m/s.
	 */
	public float getWindSpeed() {
		return (float) json.optJSONObject("wind").optDouble("speed");
	}

	/**
	 * Rain plus snow of the last 3 hours in whole millimetres, or Integer.MIN_VALUE when the
	 * reply gives neither.
	 */
	public int getPrecipitation() {
		double mm = 0;
		boolean given = false;
		for (String key : new String[] {"rain", "snow"}) {
			JSONObject amount = json.optJSONObject(key);
			if (amount != null && amount.has("3h")) {
				mm += amount.optDouble("3h");
				given = true;
			}
		}
		return given ? (int) Math.round(mm) : Integer.MIN_VALUE;
	}

	public String getResponseJSON() {
		return json.toString();
	}
}

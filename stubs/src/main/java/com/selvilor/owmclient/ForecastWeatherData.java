// Working stand-in for the OpenWeatherMap client library, which is not to be had.
package com.selvilor.owmclient;

import org.json.JSONObject;

/**
 * One entry of a forecast list: a 3-hour step has a "main" block, a daily one a "temp" block.
 */
public class ForecastWeatherData extends WeatherData implements Cloneable {
	public ForecastWeatherData(JSONObject json) {
		super(json);
	}

	public boolean hasDateTime() {
		return json.has("dt");
	}

	/**
	 * In Unix seconds.
	 */
	public long getDateTime() {
		return json.optLong("dt");
	}

	public void setDateTime(long dateTime) {
		put(json, "dt", dateTime);
	}

	public void setMain(Main main) {
		put(json, "main", main.json);
	}

	public boolean hasTemp() {
		return json.has("temp");
	}

	public Temp getTemp() {
		return hasTemp() ? new Temp(json.optJSONObject("temp")) : null;
	}

	public void setTemp(Temp temp) {
		put(json, "temp", temp.json);
	}

	/**
	 * The copy has its own JSON, so changing it leaves this entry alone.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		ForecastWeatherData copy = (ForecastWeatherData) super.clone();
		copy.json = copyOf(json);
		return copy;
	}
}

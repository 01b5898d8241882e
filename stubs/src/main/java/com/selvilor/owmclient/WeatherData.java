// Working stand-in for the OpenWeatherMap client library, which is not to be had.
package com.selvilor.owmclient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Weather values kept in the JSON object of an OpenWeatherMap reply: getters read it, setters
 * write into it, so the JSON written back out always holds the current values.
 */
public class WeatherData {
	JSONObject json;

	public WeatherData(JSONObject json) {
		this.json = json;
	}

	public boolean hasMain() {
		return json.has("main");
	}

	public Main getMain() {
		return hasMain() ? new Main(json.optJSONObject("main")) : null;
	}

	public boolean hasWeatherConditions() {
		JSONArray weather = json.optJSONArray("weather");
		return weather != null && weather.length() > 0;
	}

	public List<WeatherCondition> getWeatherConditions() {
		List<WeatherCondition> conditions = new ArrayList<WeatherCondition>();
		JSONArray weather = json.optJSONArray("weather");
		for (int i = 0; weather != null && i < weather.length(); i++) {
			conditions.add(new WeatherCondition(weather.optJSONObject(i)));
		}
		return conditions;
	}

	static void put(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static JSONObject copyOf(JSONObject json) throws CloneNotSupportedException {
		try {
			return new JSONObject(json.toString());
		} catch (JSONException e) {
			throw new CloneNotSupportedException(e.getMessage());
		}
	}

	/**
	 * A nested object of the reply; a clone gets its own copy of the JSON.
	 */
	static class Part implements Cloneable {
		JSONObject json;

		Part(JSONObject json) {
			this.json = json;
		}

		float get(String key) {
			return (float) json.optDouble(key);
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			Part copy = (Part) super.clone();
			copy.json = copyOf(json);
			return copy;
		}
	}

	/**
	 * The "main" block: temperatures in Kelvin, pressure in hPa, humidity in %.
	 */
	public static class Main extends Part {
		Main(JSONObject json) {
			super(json);
		}

		public float getTemp() {
			return get("temp");
		}

		public boolean hasTempMax() {
			return json.has("temp_max");
		}

		public float getTempMax() {
			return get("temp_max");
		}

		public void setTempMax(float tempMax) {
			put(json, "temp_max", (double) tempMax);
		}

		public float getTempMin() {
			return get("temp_min");
		}

		public boolean hasPressure() {
			return json.has("pressure");
		}

		public float getPressure() {
			return get("pressure");
		}

		public boolean hasHumidity() {
			return json.has("humidity");
		}

		public float getHumidity() {
			return get("humidity");
		}
	}

	/**
	 * The "temp" block of a daily forecast, in Kelvin.
	 */
	public static class Temp extends Part {
		Temp(JSONObject json) {
			super(json);
		}

		public boolean hasTempMax() {
			return json.has("max");
		}

		public float getTempMax() {
			return get("max");
		}

		public void setTempMax(float tempMax) {
			put(json, "max", (double) tempMax);
		}

		public boolean hasTempMin() {
			return json.has("min");
		}

		public float getTempMin() {
			return get("min");
		}
	}

	/**
	 * One entry of the "weather" list, e.g. "light rain" with icon "10d".
	 */
	public static class WeatherCondition extends Part {
		WeatherCondition(JSONObject json) {
			super(json);
		}

		public boolean hasIconName() {
			return json.has("icon");
		}

		public String getIconName() {
			return json.optString("icon");
		}

		public boolean hasDescription() {
			return json.has("description");
		}

		public String getDescription() {
			return json.optString("description");
		}
	}

	/**
	 * The "sys" block: sunrise and sunset in Unix seconds.
	 */
	public static class Sys extends Part {
		Sys(JSONObject json) {
			super(json);
		}

		public long getSunrise() {
			return json.optLong("sunrise");
		}

		public long getSunset() {
			return json.optLong("sunset");
		}
	}
}

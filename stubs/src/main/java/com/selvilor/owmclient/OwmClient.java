// Working stand-in for the OpenWeatherMap client library, which is not to be had.
package com.selvilor.owmclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the OpenWeatherMap 2.5 API over HTTP. The base URL is the system property
 * "owmclient.baseUrl", read at each request.
 */
public class OwmClient {
	private static final String BASE_URL_PROPERTY = "owmclient.baseUrl";
	private static final String DEFAULT_BASE_URL = "http://api.openweathermap.org/data/2.5/";

	/** Days in a daily forecast: the app shows a 10-day row. */
	private static final int DAILY_FORECAST_DAYS = 10;

	public StatusWeatherData currentWeatherAtCity(int cityId) throws IOException, JSONException {
		return new StatusWeatherData(get("weather?id=" + cityId));
	}

	public StatusWeatherData currentWeatherForCoordinates(double lat, double lon) throws IOException, JSONException {
		return new StatusWeatherData(get("weather?lat=" + lat + "&lon=" + lon));
	}

	public WeatherForecastResponse dailyForecastWeatherAtCity(int cityId) throws IOException, JSONException {
		return new WeatherForecastResponse(get("forecast/daily?id=" + cityId + "&cnt=" + DAILY_FORECAST_DAYS));
	}

	public WeatherForecastResponse hourlyForecastWeatherAtCity(int cityId) throws IOException, JSONException {
		return new WeatherForecastResponse(get("forecast?id=" + cityId));
	}

	/**
	 * GETs the request and parses the reply; anything but HTTP 200 throws IOException.
	 */
	private JSONObject get(String request) throws IOException, JSONException {
		URL url = new URL(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + request);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			return new JSONObject(body.toString("UTF-8"));
		} finally {
			connection.disconnect();
		}
	}

	public static float kelvinToCelsius(float kelvin) {
		return kelvin - 273.15f;
	}

	public static float kelvinToFahrenheit(float kelvin) {
		return kelvinToCelsius(kelvin) * 9f / 5f + 32f;
	}

	/**
	 * The glyph for an icon code such as "10d" in the weather font (a DejaVu Sans), or "" for a
	 * code it doesn't know.
	 */
	public static String icoweatherStringForOpenWeatherMapConditionIcon(String icon) {
		if ("01n".equals(icon)) {
			return "\u263E"; // moon
		}
		String code = icon == null || icon.length() < 2 ? "" : icon.substring(0, 2);
		if (code.equals("01")) {
			return "\u2600"; // sun
		} else if (code.equals("02") || code.equals("03") || code.equals("04")) {
			return "\u2601"; // cloud
		} else if (code.equals("09") || code.equals("10")) {
			return "\u2602"; // umbrella
		} else if (code.equals("11")) {
			return "\u26A1"; // lightning
		} else if (code.equals("13")) {
			return "\u2744"; // snowflake
		} else if (code.equals("50")) {
			return "\u2248"; // mist
		}
		return "";
	}

	/**
	 * "Wet" for drizzle, rain, thunderstorm and snow icons, "Dry" for the rest (clear, clouds,
	 * mist).
	 */
	public static String photoQueueWeatherTypeForOpenWeatherMapConditionIcon(String icon) {
		String code = icon == null || icon.length() < 2 ? "" : icon.substring(0, 2);
		if (code.equals("09") || code.equals("10") || code.equals("11") || code.equals("13")) {
			return "Wet";
		}
		return "Dry";
	}
}

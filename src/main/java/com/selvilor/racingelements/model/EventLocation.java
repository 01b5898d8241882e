/*
 * Holds a fixed race calendar as plain data objects. Each EventLocation describes one race
 * weekend: a display title, a country code, an image file name, a numeric weather-service city id,
 * a time zone id and the start instants of three sessions. listAll builds all twenty entries as
 * new objects on every call by parsing timestamp strings, so callers never share instances. If any
 * string fails to parse, the whole call throws ParseException and no list is returned.
 */
package com.selvilor.racingelements.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class EventLocation {
	/**
	 * Every title contains a line break that splits it into two display lines.
	 */
	public String eventTitle;
	/**
	 * A file name with its extension. It is not always the country name: the British entry uses
	 * "silverstone.png".
	 */
	public String imageName;
	/**
	 * A two-letter uppercase country code, for example "GB" for the British entry.
	 */
	public String countryCode;
	/**
	 * Copied as a plain number; it stays 0 for any object built without setting it.
	 */
	public int openWeatherMapCityId;
	/**
	 * A region-style zone id such as "Europe/London". It describes the venue only; the parsing
	 * below never uses it.
	 */
	public String timezone;
	/**
	 * Each of the three dates is an absolute instant fixed by the offset in its string, so it is
	 * the same whatever zone the device is in.
	 */
	public Date practiceDate;
	public Date qualifyingDate;
	public Date raceDate;
	
	/**
	 * Returns a new list on every call with twenty entries in ascending race order. The declared
	 * ParseException comes from formatter.parse on the literals below.
	 */
	public static ArrayList<EventLocation> listAll() throws ParseException {
		ArrayList<EventLocation> venues = new ArrayList<EventLocation>();
		// A fresh formatter per call, since SimpleDateFormat is not thread-safe. Locale.ENGLISH
		// keeps parsing independent of the device locale. SSSSSSS reads the digits as a whole
		// millisecond count, so "0000500" would mean 500 ms rather than 0.05 s. Every entry here
		// uses zeros. XXX reads the "+00:00" offsets, which Z accepts only on Android.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSXXX", Locale.ENGLISH);
		
		// Each venue needs its own new object. Reusing one would add the same reference
		// repeatedly, and every entry would show the last venue's data.
		EventLocation venue = new EventLocation();
		// "\r\n" is the line break the display splits the title on.
		venue.eventTitle = "2015 Formula 1 Rolex\r\nAustralian Grand Prix";
		venue.countryCode = "AU";
		venue.imageName = "australia.png";
		// Worked example: "T12:30:00.0000000+00:00" parses to 12:30 UTC, and the seven zeros add 0
		// ms.
		venue.practiceDate = formatter.parse("2015-03-13T12:30:00.0000000+00:00");
		venue.qualifyingDate = formatter.parse("2015-03-14T14:00:00.0000000+00:00");
		venue.raceDate = formatter.parse("2015-03-15T16:00:00.0000000+00:00");
		// The id is stored exactly as written; nothing here checks it.
		venue.openWeatherMapCityId = 2158177;
		venue.timezone = "Australia/Melbourne";
		venues.add(venue);
		
		venue = new EventLocation();	
		venue.eventTitle = "2015 Formula 1 Petronas\r\nMalaysia Grand Prix";
		venue.countryCode = "MY";
		venue.imageName = "malaysia.png";
		venue.practiceDate = formatter.parse("2015-03-27T10:00:00.0000000+00:00");
		venue.qualifyingDate = formatter.parse("2015-03-28T14:00:00.0000000+00:00");
		venue.raceDate = formatter.parse("2015-03-29T15:00:00.0000000+00:00");
		venue.openWeatherMapCityId = 1735161;
		venue.timezone = "Asia/Kuala_Lumpur";
		venues.add(venue);
		
		venue = new EventLocation();		
		venue.eventTitle = "2015 Formula 1\r\nChinese Grand Prix";
		venue.countryCode = "CN";
		venue.imageName = "china.png";
		venue.practiceDate = formatter.parse("2015-04-10T10:00:00.0000000+00:00");
		venue.qualifyingDate = formatter.parse("2015-04-11T12:00:00.0000000+00:00");
		venue.raceDate = formatter.parse("2015-04-12T14:00:00.0000000+00:00");
		venue.openWeatherMapCityId = 1796236;
		venue.timezone = "Asia/Shanghai";
		venues.add(venue);
		
		venue = new EventLocation();			
		venue.eventTitle = "2015 Formula 1 Gulf Air\r\nBahrain Grand Prix";
		venue.countryCode = "BH";
		venue.imageName = "bahrain.png";
		venue.practiceDate = formatter.parse("2015-04-17T14:00:00.0000000+00:00");
		venue.qualifyingDate = formatter.parse("2015-04-18T15:00:00.0000000+00:00");
		// This race starts at 18:00 UTC, later in the day than most entries here.
		venue.raceDate = formatter.parse("2015-04-19T18:00:00.0000000+00:00");
		venue.openWeatherMapCityId = 290269;
		venue.timezone = "Asia/Bahrain";
		venues.add(venue);
		
		venue = new EventLocation();			
		venue.eventTitle = "Formula 1 Gran Premio\r\nDE ESPA\u00d1A Pirelli 2015";
		venue.countryCode = "ES";
		venue.imageName = "spain.png";
		venue.practiceDate = formatter.parse("2015-05-08T10:00:00.0000000+00:00");
		venue.qualifyingDate = formatter.parse("2015-05-09T11:00:00.0000000+00:00");
		venue.raceDate = formatter.parse("2015-05-10T14:00:00.0000000+00:00");
		venue.openWeatherMapCityId = 6544100;
		venue.timezone = "Europe/Madrid";
		venues.add(venue);

		venue = new EventLocation();			
		venue.eventTitle = "Formula 1 Grand Prix\r\nDe Monaco 2015";
		venue.countryCode = "MC";
		venue.imageName = "monaco.png";
		// This is the only entry where practice falls two days before qualifying rather than one.
		venue.practiceDate = formatter.parse("2015-05-21T10:00:00.0000000+00:00");
		venue.qualifyingDate = formatter.parse("2015-05-23T11:00:00.0000000+00:00");
		venue.raceDate = formatter.parse("2015-05-24T14:00:00.0000000+00:00");
		venue.openWeatherMapCityId = 3009937;
		venue.timezone = "Europe/Monaco";
		venues.add(venue);

		venue = new EventLocation();			
		venue.eventTitle = "Formula 1 Grand Prix\r\nDu Canada 2015";
		venue.countryCode = "CA";
		venue.imageName = "canada.png";
		venue.practiceDate = formatter.parse("2015-06-05T10:00:00.0000000+00:00");
		venue.qualifyingDate = formatter.parse("2015-06-06T10:00:00.0000000+00:00");
		venue.raceDate = formatter.parse("2015-06-07T14:00:00.0000000+00:00");
		venue.openWeatherMapCityId = 6077243;
		venue.timezone = "America/Montreal";
		venues.add(venue);

		venue = new EventLocation();			
		venue.eventTitle = "Formula 1 Grosser Preis\r\nVON \u00d6STERREICH 2015";
		venue.countryCode = "AT";
		venue.imageName = "austria.png";
		venue.practiceDate = formatter.parse("2015-06-19T10:00:00.0000000+00:00");
		venue.qualifyingDate = formatter.parse("2015-06-20T11:00:00.0000000+00:00");
		venue.raceDate = formatter.parse("2015-06-21T12:00:00.0000000+00:00");
		venue.openWeatherMapCityId = 2773887;
		venue.timezone = "Europe/Vienna";
		venues.add(venue);

		venue = new EventLocation();			
		venue.eventTitle = "2015 Formula 1\r\nBritish Grand Prix";
		venue.countryCode = "GB";
		venue.imageName = "silverstone.png";
		venue.practiceDate = formatter.parse("2015-07-03T10:00:00.0000000+00:00");
		venue.qualifyingDate = formatter.parse("2015-07-04T10:00:00.0000000+00:00");
		venue.raceDate = formatter.parse("2015-07-05T13:00:00.0000000+00:00");
		venue.openWeatherMapCityId = 2635597;
		venue.timezone = "Europe/London";
		venues.add(venue);

		venue = new EventLocation();			
		venue.eventTitle = "Formula 1 Grosser Preis\r\nVon Deutschland 2015";
		venue.countryCode = "DE";
		venue.imageName = "germany.png";
		// At 08:00 UTC, this is the earliest practice start in the list.
		venue.practiceDate = formatter.parse("2015-07-17T08:00:00.0000000+00:00");
		venue.qualifyingDate = formatter.parse("2015-07-18T12:00:00.0000000+00:00");
		venue.raceDate = formatter.parse("2015-07-19T12:00:00.0000000+00:00");
		venue.openWeatherMapCityId = 2902852;
		venue.timezone = "Europe/Berlin";
		venues.add(venue);

		venue = new EventLocation();			
		venue.eventTitle = "FORMULA 1 Pirelli\r\nMAGYAR NAGYD\u00cdJ 2015";
		venue.countryCode = "HU";
		venue.imageName = "hungary.png";
		venue.practiceDate = formatter.parse("2015-07-24T10:00:00.0000000+00:00");
		venue.qualifyingDate = formatter.parse("2015-07-25T11:00:00.0000000+00:00");
		venue.raceDate = formatter.parse("2015-07-26T14:00:00.0000000+00:00");
		venue.openWeatherMapCityId = 7284828;
		venue.timezone = "Europe/Budapest";
		venues.add(venue);

		venue = new EventLocation();			
		venue.eventTitle = "2015 FORMULA 1 SHELL\r\nBELGIAN GRAND PRIX";
		venue.countryCode = "BE";
		venue.imageName = "belgium.png";
		venue.practiceDate = formatter.parse("2015-08-21T10:00:00.0000000+00:00");
		venue.qualifyingDate = formatter.parse("2015-08-22T11:00:00.0000000+00:00");
		venue.raceDate = formatter.parse("2015-08-23T14:00:00.0000000+00:00");
		venue.openWeatherMapCityId = 2791834;
		venue.timezone = "Europe/Brussels";
		venues.add(venue);

		venue = new EventLocation();			
		venue.eventTitle = "FORMULA 1 GRAN PREMIO\r\nD'ITALIA 2015";
		venue.countryCode = "IT";
		venue.imageName = "italy.png";
		venue.practiceDate = formatter.parse("2015-09-04T10:00:00.0000000+00:00");
		venue.qualifyingDate = formatter.parse("2015-09-05T11:00:00.0000000+00:00");
		venue.raceDate = formatter.parse("2015-09-06T14:00:00.0000000+00:00");
		venue.openWeatherMapCityId = 3172629;
		venue.timezone = "Europe/Rome";
		venues.add(venue);

		venue = new EventLocation();			
		venue.eventTitle = "2015 Formula 1 Singapore Airlines\r\nSingapore Grand Prix";
		venue.countryCode = "SG";
		venue.imageName = "singapore.png";
		// Both practice and qualifying start at 18:00 UTC here, and the race starts at 20:00 UTC,
		// the latest race start in the list.
		venue.practiceDate = formatter.parse("2015-09-18T18:00:00.0000000+00:00");
		venue.qualifyingDate = formatter.parse("2015-09-19T18:00:00.0000000+00:00");
		venue.raceDate = formatter.parse("2015-09-20T20:00:00.0000000+00:00");
		venue.openWeatherMapCityId = 1880252;
		venue.timezone = "Asia/Singapore";
		venues.add(venue);

		venue = new EventLocation();			
		venue.eventTitle = "2015 Formula 1\r\nJapanese Grand Prix";
		venue.countryCode = "JP";
		venue.imageName = "japan.png";
		venue.practiceDate = formatter.parse("2015-09-25T10:00:00.0000000+00:00");
		venue.qualifyingDate = formatter.parse("2015-09-26T012:00:00.0000000+00:00");
		venue.raceDate = formatter.parse("2015-09-27T014:00:00.0000000+00:00");
		venue.openWeatherMapCityId = 1851348;
		venue.timezone = "Asia/Tokyo";
		venues.add(venue);

		venue = new EventLocation();			
		venue.eventTitle = "2015 Formula 1\r\nRussian Grand Prix";
		venue.countryCode = "RU";
		venue.imageName = "russia.png";
		venue.practiceDate = formatter.parse("2015-10-09T10:00:00.0000000+00:00");
		venue.qualifyingDate = formatter.parse("2015-10-10T12:00:00.0000000+00:00");
		venue.raceDate = formatter.parse("2015-10-11T14:00:00.0000000+00:00");
		venue.openWeatherMapCityId = 491422;
		venue.timezone = "Europe/Moscow";
		venues.add(venue);

		venue = new EventLocation();			
		venue.eventTitle = "2015 Formula 1\r\nUnited States Grand Prix";
		venue.countryCode = "US";
		venue.imageName = "unitedstates.png";
		venue.practiceDate = formatter.parse("2015-10-23T10:00:00.0000000+00:00");
		venue.qualifyingDate = formatter.parse("2015-10-24T10:00:00.0000000+00:00");
		venue.raceDate = formatter.parse("2015-10-25T14:00:00.0000000+00:00");
		venue.openWeatherMapCityId = 4671654;
		venue.timezone = "America/Chicago";
		venues.add(venue);

		venue = new EventLocation();			
		venue.eventTitle = "FORMULA 1 GRAN PREMIO\nDE MEXICO 2015";
		venue.countryCode = "MX";
		venue.imageName = "mexico.png";
		venue.practiceDate = formatter.parse("2015-10-30T10:00:00.0000000+00:00");
		venue.qualifyingDate = formatter.parse("2015-10-31T10:00:00.0000000+00:00");
		// The race falls in the month after qualifying, so its month field differs from the two
		// sessions before it.
		venue.raceDate = formatter.parse("2015-11-01T13:00:00.0000000+00:00");
		venue.openWeatherMapCityId = 3530597;
		venue.timezone = "America/Mexico_City";
		venues.add(venue);

		venue = new EventLocation();			
		venue.eventTitle = "FORMULA 1 GRANDE PR\u00caMIO\r\nDO BRASIL 2015";
		venue.countryCode = "BR";
		venue.imageName = "brazil.png";
		venue.practiceDate = formatter.parse("2015-11-13T10:00:00.0000000+00:00");
		venue.qualifyingDate = formatter.parse("2015-11-14T11:00:00.0000000+00:00");
		venue.raceDate = formatter.parse("2015-11-15T14:00:00.0000000+00:00");
		venue.openWeatherMapCityId = 3448439;
		venue.timezone = "America/Sao_Paulo";
		venues.add(venue);

		venue = new EventLocation();			
		venue.eventTitle = "2015 FORMULA 1 ETIHAD AIRWAYS\r\nABU DHABI GRAND PRIX";
		venue.countryCode = "AE";
		venue.imageName = "abudhabi.png";
		// Practice starts at 13:00 UTC here, one of only a few entries not starting practice at
		// 10:00.
		venue.practiceDate = formatter.parse("2015-11-27T13:00:00.0000000+00:00");
		venue.qualifyingDate = formatter.parse("2015-11-28T14:00:00.0000000+00:00");
		venue.raceDate = formatter.parse("2015-11-29T17:00:00.0000000+00:00");
		venue.openWeatherMapCityId = 292968;
		venue.timezone = "Asia/Dubai";
		venues.add(venue);

		// List order is the order of the add calls. Inserting a venue in the middle shifts the
		// index of every later venue.
		return venues;
	}
}

/*
 * Binds a list of race events to list rows, highlighting the next upcoming event and showing
 * weather fetched in background tasks. The constructor finds the next event once, and getView
 * builds each row from that index, the selection state and any weather already stored. Two
 * AsyncTask inner classes fetch data off the UI thread, write it into adapter fields
 * (nextRaceForecast and weatherForLocations) and call notifyDataSetChanged so the list binds again
 * with the new data. selectedIndex, toggled by the forecast button or set from outside, decides
 * which row gets a blurred image and the expanded three-day forecast.
 */
package com.selvilor.racingelements.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvilor.owmclient.ForecastWeatherData;
import com.selvilor.owmclient.OwmClient;
import com.selvilor.owmclient.StatusWeatherData;
import com.selvilor.owmclient.WeatherData;
import com.selvilor.owmclient.WeatherForecastResponse;
import com.selvilor.racingelements.BaseApplication;
import com.selvilor.racingelements.BottomAlignedImageView;
import com.selvilor.racingelements.OwmClientWrapper;
import com.selvilor.racingelements.R;
import com.selvilor.racingelements.model.EventLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Lint is silenced because every SimpleDateFormat here is built with the device's default locale,
 * so day and month names follow the device language.
 */
@SuppressLint("SimpleDateFormat")
public class EventScheduleListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<EventLocation> eventItems;
    private OwmClientWrapper owmClient;
    /**
     * Stays -1 when no event has a race today or later; no position matches it then, so no row
     * uses the next-event layout and no next-race forecast is requested.
     */
    private int nextEventIndex = -1;
    /**
     * Daily forecast for the next event's city, null until LoadWeatherForNextRace succeeds;
     * getDailyFromWeeklyForecast reads only this response, whichever event it is asked about.
     */
    private WeatherForecastResponse nextRaceForecast;
    /**
     * True while a next-race fetch is in flight, so repeated binds of the next row don't start
     * parallel requests; onPostExecute clears it whatever the result.
     */
    private boolean isLoadingForecast = false;
    /**
     * Position of the expanded row, or -1 when none is expanded; only one row can be expanded at a
     * time.
     */
    private int selectedIndex = -1;

    // Most-recently loaded weather for each location
    //
    private Map<Integer,WeatherResponses> weatherForLocations = new HashMap<Integer,WeatherResponses>();

    // keeps track of which indices are already loading weather
    //
    private SparseBooleanArray weatherIsLoading;

    /**
     * The first item in list order whose race is today or later becomes nextEventIndex, so this is
     * the earliest upcoming event only if eventItems is sorted by date.
     */
    public EventScheduleListAdapter(Context context, ArrayList<EventLocation> eventItems, OwmClientWrapper owmClient) {
        this.context = context;
        this.eventItems = eventItems;
        this.owmClient = owmClient;
        this.weatherIsLoading = new SparseBooleanArray();

        for (int x = 0; x < eventItems.size(); x++) {
            EventLocation eventItem = eventItems.get(x);
            // The same-day test keeps an event counted as next through its whole race day, even
            // after the race time has passed, as judged by BaseApplication.datesAreTheSame.
            if (eventItem.raceDate.after(new Date()) || BaseApplication.datesAreTheSame(eventItem.raceDate, new Date())) {
                nextEventIndex = x;
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return eventItems.size();
    }

    @Override
    public Object getItem(int position) {
        return eventItems.get(position);
    }

    /**
     * The id is just the position, so ids are not stable if the list contents change.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns -1 when no event is upcoming; callers must handle that before using it as a
     * position.
     */
    public int getNextEventIndex() {
        return nextEventIndex;
    }

    /**
     * Each call inflates a fresh row and ignores convertView, so visibility changes made for one
     * row never carry over into another row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EventLocation eventItem = eventItems.get(position);

        LayoutInflater mInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Days.daysBetween counts only whole days elapsed, so a practice 2.5 days away gives 2,
        // and a past session gives a negative number.
        int daysAwayPractice = Days.daysBetween(new DateTime(new Date()), new DateTime(eventItem.practiceDate)).getDays();
        int daysAwayRace = Days.daysBetween(new DateTime(new Date()), new DateTime(eventItem.raceDate)).getDays();
        View view;
        TextView viewEventDate;
        TextView viewDaysAway;

        // Only the next event gets the layout with the banner and forecast views; all other rows
        // use the plain layout.
        if (nextEventIndex == position) {
            view = mInflater.inflate(R.layout.event_schedule_list_item_next, null);
            viewEventDate = (TextView) view.findViewById(R.id.event_date);
            viewDaysAway = (TextView) view.findViewById(R.id.days_until_event);
            final LinearLayout forecastThisWeekendButton = (LinearLayout) view.findViewById(R.id.forecast_button);
            final RelativeLayout threeDayForecastWrapper = (RelativeLayout) view.findViewById(R.id.three_day_forecast_wrapper);
            // Eight days in milliseconds is 691,200,000, which still fits in an int, so this
            // multiplication does not overflow.
            Date cutoffDate = new Date(new Date().getTime() + (1000 * 60 * 60 * 24 * 8));

            // A race more than eight days away gets no forecast UI, because a daily forecast is
            // not expected to reach that far; otherwise the banner switches to THIS WEEKEND.
            if (cutoffDate.before(eventItem.raceDate)) {
                threeDayForecastWrapper.setVisibility(View.GONE);
                forecastThisWeekendButton.setVisibility(View.GONE);
                viewEventDate.setPadding(0, 0, 0, 0);
            } else {
                TextView nextRaceBanner = (TextView) view.findViewById(R.id.next_race_banner);
                nextRaceBanner.setText("THIS WEEKEND");
                viewDaysAway.setVisibility(View.GONE);

                // On the first bind without a forecast, the button is made INVISIBLE, keeping its
                // space, and a fetch starts. When it finishes, onPostExecute notifies the list and
                // the rebind takes the branch below. While a fetch is running, neither branch
                // runs.
                if (nextRaceForecast == null && !isLoadingForecast) {
                    forecastThisWeekendButton.setVisibility(View.INVISIBLE);
                    isLoadingForecast = true;
                    new LoadWeatherForNextRace().execute(this);

                } else if (nextRaceForecast != null) {
                    // When this row is expanded, the compact button is hidden and the full
                    // three-day view below replaces it.
                    if (selectedIndex == nextEventIndex) {
                        forecastThisWeekendButton.setVisibility(View.GONE);
                    } else {
                        forecastThisWeekendButton.setVisibility(View.VISIBLE);
                    }

                    // setup forecast for this weekend
                    //
                    TextView practiceDay = (TextView) view.findViewById(R.id.forecast_button_practice_day);
                    TextView qualifyingDay = (TextView) view.findViewById(R.id.forecast_button_qualifying_day);
                    TextView raceDay = (TextView) view.findViewById(R.id.forecast_button_race_day);
                    TextView practiceForecast = (TextView) view.findViewById(R.id.forecast_button_practice_icon);
                    TextView qualifyingForecast = (TextView) view.findViewById(R.id.forecast_button_qualifying_icon);
                    TextView raceForecast = (TextView) view.findViewById(R.id.forecast_button_race_icon);

                    // The compact button shows one short day name and one icon for each of
                    // practice, qualifying and race.
                    addForecastInfoToButton(eventItem.practiceDate, eventItem.timezone, practiceDay, practiceForecast);
                    addForecastInfoToButton(eventItem.qualifyingDate, eventItem.timezone, qualifyingDay, qualifyingForecast);
                    addForecastInfoToButton(eventItem.raceDate, eventItem.timezone, raceDay, raceForecast);

                    // INVISIBLE rather than GONE keeps the wrapper's space in the layout when the
                    // row is collapsed.
                    threeDayForecastWrapper.setVisibility(selectedIndex == nextEventIndex ? View.VISIBLE : View.INVISIBLE);

                    TextView forecast_practice_day = (TextView) view.findViewById(R.id.forecast_practice_day);
                    TextView forecast_qualifying_day = (TextView) view.findViewById(R.id.forecast_qualifying_day);
                    TextView forecast_race_day = (TextView) view.findViewById(R.id.forecast_race_day);
                    TextView forecast_practice_icon = (TextView) view.findViewById(R.id.forecast_practice_icon);
                    TextView forecast_qualifying_icon = (TextView) view.findViewById(R.id.forecast_qualifying_icon);
                    TextView forecast_race_icon = (TextView) view.findViewById(R.id.forecast_race_icon);
                    TextView forecast_practice_conditions = (TextView) view.findViewById(R.id.forecast_practice_conditions);
                    TextView forecast_qualifying_conditions = (TextView) view.findViewById(R.id.forecast_qualifying_conditions);
                    TextView forecast_race_conditions = (TextView) view.findViewById(R.id.forecast_race_conditions);
                    TextView forecast_practice_temp = (TextView) view.findViewById(R.id.forecast_practice_temp);
                    TextView forecast_qualifying_temp = (TextView) view.findViewById(R.id.forecast_qualifying_temp);
                    TextView forecast_race_temp = (TextView) view.findViewById(R.id.forecast_race_temp);

                    addForecastInfoToFullView(eventItem.practiceDate, eventItem.timezone, forecast_practice_day, forecast_practice_icon, forecast_practice_conditions, forecast_practice_temp);
                    addForecastInfoToFullView(eventItem.qualifyingDate, eventItem.timezone, forecast_qualifying_day, forecast_qualifying_icon, forecast_qualifying_conditions, forecast_qualifying_temp);
                    addForecastInfoToFullView(eventItem.raceDate, eventItem.timezone, forecast_race_day, forecast_race_icon, forecast_race_conditions, forecast_race_temp);

                    // Tapping toggles this row between expanded and collapsed, then rebinds every
                    // visible row so the blurred image and forecast visibility update together.
                    forecastThisWeekendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (selectedIndex == nextEventIndex) {
                                selectedIndex = -1;
                            } else {
                                selectedIndex = nextEventIndex;
                            }

                            notifyDataSetChanged();
                        }
                    });
                }
            }
        } else {
            // Plain rows get no banner or forecast views, so the weather_conditions lookup further
            // down can return null for them.
            view = mInflater.inflate(R.layout.event_schedule_list_item, null);
            viewEventDate = (TextView) view.findViewById(R.id.event_date);
            viewDaysAway = (TextView) view.findViewById(R.id.days_until_event);
        }

        TextView eventName = (TextView) view.findViewById(R.id.event_name);
        TextView weatherCurrentTemp = (TextView) view.findViewById(R.id.weather_current_temp);
        TextView weatherHighLow = (TextView) view.findViewById(R.id.weather_high_low_temp);
        TextView weatherIcon = (TextView) view.findViewById(R.id.weather_icon);

        // setting the data
        view.setTag(position);
        // Dates are formatted in the event's own timezone, not the device's.
        viewEventDate.setText(getEventDateString(eventItem));
        eventName.setText(eventItem.eventTitle.toUpperCase(Locale.US));
        // Practice 3 days out shows 3 Days Away; a race today shows Race Today; any other case,
        // including a past event with a negative count, shows Complete.
        if (daysAwayPractice > 0) {
            viewDaysAway.setText(daysAwayPractice + " Days Away");
        } else if (daysAwayRace == 0) {
            viewDaysAway.setText("Race Today");
        } else {
            viewDaysAway.setText("Complete");
        }

        // set the flag image
        //
        ImageView imageFlag = (ImageView) view.findViewById(R.id.event_flag);
        // getIdentifier returns 0 when no drawable matches the lowercased country code.
        int flagResourceId = context.getResources().getIdentifier(eventItem.countryCode.toLowerCase(Locale.US), "drawable", "com.selvilor.racingelements");
        imageFlag.setImageResource(flagResourceId);

        // the selected event gets a blurred background image
        //
        BottomAlignedImageView imageEvent = (BottomAlignedImageView) view.findViewById(R.id.event_image);

        // The selected row gets a Gaussian blur of radius 2 over its event image, and its name,
        // date, flag and weather are hidden so the expanded content can stand on it. The decoded
        // source bitmap is recycled only after the filtered bitmap has been produced and set.
        if (selectedIndex == position) {
            Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
                    context.getResources().getIdentifier(eventItem.imageName.replace(".png", "").toLowerCase(Locale.US), "drawable", "com.selvilor.racingelements"));
            GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();
            GPUImageGaussianBlurFilter gaussianBlur = new GPUImageGaussianBlurFilter(2f);
            filterGroup.addFilter(gaussianBlur);

            GPUImage gpuImage = new GPUImage(context);
            gpuImage.setImage(bm);
            gpuImage.setFilter(filterGroup);

            imageEvent.setImageBitmap(gpuImage.getBitmapWithFilterApplied());
            eventName.setVisibility(View.INVISIBLE);
            viewEventDate.setVisibility(View.INVISIBLE);
            imageFlag.setVisibility(View.INVISIBLE);
            weatherCurrentTemp.setVisibility(View.INVISIBLE);
            weatherHighLow.setVisibility(View.INVISIBLE);
            weatherIcon.setVisibility(View.INVISIBLE);
            bm.recycle();
        } else {
            // Unselected rows show the plain image and hide the days-away text, so that text is
            // visible only on the selected row.
            int imageResourceId = context.getResources().getIdentifier(eventItem.imageName.replace(".png", "").toLowerCase(Locale.US),
                    "drawable",
                    "com.selvilor.racingelements");
            imageEvent.setImageResource(imageResourceId);
            viewDaysAway.setVisibility(View.INVISIBLE);
        }

        // The icon font is set before any text, because the weather glyph strings only render
        // correctly in that font.
        weatherIcon.setTypeface(BaseApplication.getInstance().getIcoWeatherFont());
        // Weather is keyed by list position, so it stays attached to the right row only while
        // eventItems keeps its order.
        if (weatherForLocations.containsKey(position)) {
            WeatherResponses weatherResponses = weatherForLocations.get(position);

            if (weatherResponses.currentWeatherData != null) {
                // Only the first weather condition is shown; its icon name is mapped to a glyph in
                // the icon font.
                weatherIcon.setText(OwmClient.icoweatherStringForOpenWeatherMapConditionIcon(weatherResponses.currentWeatherData.getWeatherConditions().get(0).getIconName()));

                // Only layouts that contain a weather_conditions view show the description; for
                // the selected row it is filled but kept invisible.
                if (view.findViewById(R.id.weather_conditions) != null) {
                    TextView weatherConditions = (TextView) view.findViewById(R.id.weather_conditions);
                    weatherConditions.setText(BaseApplication.capitalizeString(weatherResponses.currentWeatherData.getWeatherConditions().get(0).getDescription()));

                    if (selectedIndex == position) {
                        weatherConditions.setVisibility(View.INVISIBLE);
                    }
                }

                // The high and low come from the first daily entry, which is the current day once
                // removePastDayForecasts has trimmed it. The current temperature comes from the
                // first smoothed hourly entry, not from the current-weather response, and is
                // skipped when hourly data is missing.
                if (weatherResponses.dailyForecastWeatherData != null) {
                    if (weatherResponses.dailyForecastWeatherData.getForecasts() != null &&
                            weatherResponses.dailyForecastWeatherData.getForecasts().size() > 0) {
                        if (BaseApplication.getInstance().getUsesCelsius()) {
                            if (weatherResponses.hourlyForecastWeatherData != null) {
                                // %.0f rounds to whole degrees, so a converted value of 21.4 is
                                // shown as 21°.
                                weatherCurrentTemp.setText(String.format("%.0f\u00B0", OwmClient.kelvinToCelsius(weatherResponses.hourlyForecastWeatherData.getForecasts().get(0).getMain().getTemp())));
                            }
                            weatherHighLow.setText(Html.fromHtml(String.format("<b>%.0f\u00B0</b> / %.0f\u00B0",
                                    OwmClient.kelvinToCelsius(weatherResponses.dailyForecastWeatherData.getForecasts().get(0).getTemp().getTempMax()),
                                    OwmClient.kelvinToCelsius(weatherResponses.dailyForecastWeatherData.getForecasts().get(0).getTemp().getTempMin()))));
                        } else {
                            if (weatherResponses.hourlyForecastWeatherData != null) {
                                weatherCurrentTemp.setText(String.format("%.0f\u00B0", OwmClient.kelvinToFahrenheit(weatherResponses.hourlyForecastWeatherData.getForecasts().get(0).getMain().getTemp())));
                            }
                            weatherHighLow.setText(Html.fromHtml(String.format("<b>%.0f\u00B0</b> / %.0f\u00B0",
                                    OwmClient.kelvinToFahrenheit(weatherResponses.dailyForecastWeatherData.getForecasts().get(0).getTemp().getTempMax()),
                                    OwmClient.kelvinToFahrenheit(weatherResponses.dailyForecastWeatherData.getForecasts().get(0).getTemp().getTempMin()))));
                        }
                    }
                }
            }
        }

        // A load task starts on every bind, but weatherIsLoading lets only the first task per
        // position fetch. Nothing clears an entry, so each position is fetched at
        // most once for this adapter.
        LoadWeatherForLocation loadWeatherForLocation = new LoadWeatherForLocation();
        // Both fields must be set before execute, because doInBackground reads them on the worker
        // thread.
        loadWeatherForLocation.locationIndex = position;
        loadWeatherForLocation.location = eventItems.get(position);
        loadWeatherForLocation.execute(this);

        return view;
    }

    /**
     * The day abbreviation is formatted in the event's timezone. A session already past shows a
     * check mark in Roboto Thin. A future session shows the condition glyph for the forecast whose
     * day matches, or a dash when no forecast covers that day.
     */
    private void addForecastInfoToButton(Date date, String timezone, TextView dayTextView, TextView conditionsTextView) {
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE");
        dayFormat.setTimeZone(TimeZone.getTimeZone(timezone));
        // The lookup runs even for past sessions, but its result is used only when the date is
        // still ahead.
        ForecastWeatherData forecast = getDailyFromWeeklyForecast(date, timezone);
        dayTextView.setText(dayFormat.format(date));

        if (date.before(new Date())) {
            Typeface robotoThin = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf");
            conditionsTextView.setTypeface(robotoThin);
            conditionsTextView.setText("\u2713");
        } else if (forecast != null) {
            conditionsTextView.setTypeface(BaseApplication.getInstance().getIcoWeatherFont());
            conditionsTextView.setText(OwmClient.icoweatherStringForOpenWeatherMapConditionIcon(forecast.getWeatherConditions().get(0).getIconName()));
        } else {
            conditionsTextView.setText("-");
        }
    }

    /**
     * A past session shows Complete at text size 15, with its conditions and temperatures hidden.
     * A future session with a matching forecast shows a size-35 glyph, the capitalized description
     * and a bold high over a plain low.
     */
    private void addForecastInfoToFullView(Date date, String timezone, TextView dayTextView, TextView iconView, TextView conditionsTextView, TextView temperaturesTextView) {
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");
        dayFormat.setTimeZone(TimeZone.getTimeZone(timezone));
        dayTextView.setText(dayFormat.format(date).toUpperCase(Locale.US));

        if (date.before(new Date())) {
            conditionsTextView.setVisibility(View.INVISIBLE);
            temperaturesTextView.setVisibility(View.INVISIBLE);
            iconView.setText("Complete");
            iconView.setTextSize(15);
        } else {
            ForecastWeatherData forecast = getDailyFromWeeklyForecast(date, timezone);

            if (forecast != null) {
                iconView.setTypeface(BaseApplication.getInstance().getIcoWeatherFont());
                iconView.setText(OwmClient.icoweatherStringForOpenWeatherMapConditionIcon(forecast.getWeatherConditions().get(0).getIconName()));
                iconView.setTextSize(35);
                conditionsTextView.setText(BaseApplication.capitalizeString(forecast.getWeatherConditions().get(0).getDescription()));

                if (BaseApplication.getInstance().getUsesCelsius()) {
                    temperaturesTextView.setText(Html.fromHtml(String.format("<b>%.0f\u00B0</b> / %.0f\u00B0",
                            OwmClient.kelvinToCelsius(forecast.getTemp().getTempMax()),
                            OwmClient.kelvinToCelsius(forecast.getTemp().getTempMin()))));
                } else {
                    temperaturesTextView.setText(Html.fromHtml(String.format("<b>%.0f\u00B0</b> / %.0f\u00B0",
                            OwmClient.kelvinToFahrenheit(forecast.getTemp().getTempMax()),
                            OwmClient.kelvinToFahrenheit(forecast.getTemp().getTempMin()))));
                }
            } else {
                // no forecast for this day
                iconView.setText("");
                conditionsTextView.setText("");
                temperaturesTextView.setText("");
            }
        }
    }

    /**
     * Builds a range such as 12 - 14 Jun when practice and race fall in the same month in the
     * event's timezone, and 30 May - 1 Jun when they don't.
     */
    private String getEventDateString(EventLocation eventLocation) {
        Calendar calPractice = Calendar.getInstance(TimeZone.getTimeZone(eventLocation.timezone));
        calPractice.setTime(eventLocation.practiceDate);

        Calendar calRace = Calendar.getInstance(TimeZone.getTimeZone(eventLocation.timezone));
        calRace.setTime(eventLocation.raceDate);

        String eventDate;
        SimpleDateFormat sdfDay = new SimpleDateFormat("d");
        sdfDay.setTimeZone(TimeZone.getTimeZone(eventLocation.timezone));
        SimpleDateFormat sdfDayMonth = new SimpleDateFormat("d MMM");
        sdfDayMonth.setTimeZone(TimeZone.getTimeZone(eventLocation.timezone));

        // Only the month is compared, not the year; a December to January weekend still differs in
        // month, so it takes the full form.
        if (calPractice.get(Calendar.MONTH) == calRace.get(Calendar.MONTH)) {
            eventDate = sdfDay.format(eventLocation.practiceDate) +
                    " - " + sdfDayMonth.format(eventLocation.raceDate);
        } else {
            eventDate = sdfDayMonth.format(eventLocation.practiceDate) +
                    " - " + sdfDayMonth.format(eventLocation.raceDate);
        }

        return eventDate;
    }

    /**
     * Finds the daily forecast whose date falls on the same calendar day as eventDate, judging
     * both by year and day-of-year in the event's timezone. The first match in response order is
     * returned. It returns null when nextRaceForecast has not loaded yet or no entry covers that
     * day.
     */
    private ForecastWeatherData getDailyFromWeeklyForecast(Date eventDate, String timezone) {
        if (nextRaceForecast != null) {
            Calendar eventCalendar = Calendar.getInstance();
            eventCalendar.setTimeZone(TimeZone.getTimeZone(timezone));
            eventCalendar.setTime(eventDate);

            for (ForecastWeatherData forecast : nextRaceForecast.getForecasts()) {
                Calendar forecastCalendar = Calendar.getInstance();
                forecastCalendar.setTimeZone(TimeZone.getTimeZone(timezone));
                // Forecast times are in seconds, so they are scaled by 1000L; the long literal
                // keeps the product from overflowing int.
                forecastCalendar.setTime(new Date(forecast.getDateTime() * 1000L));

                if (eventCalendar.get(Calendar.YEAR) == forecastCalendar.get(Calendar.YEAR) &&
                        eventCalendar.get(Calendar.DAY_OF_YEAR) == forecastCalendar.get(Calendar.DAY_OF_YEAR)) {
                    return forecast;
                }
            }
        }

        return null;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * This only stores the index; the caller must call notifyDataSetChanged for the rows to show
     * the change.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Fetches the daily forecast for the next event's city on a worker thread, using the outer
     * adapter's owmClient, and hands it to the adapter on the UI thread.
     */
    private class LoadWeatherForNextRace extends AsyncTask<EventScheduleListAdapter, Void, WeatherForecastResponse> {
        EventScheduleListAdapter parent;
        EventLocation nextRace;

        @Override
        protected WeatherForecastResponse doInBackground(EventScheduleListAdapter... params) {
            parent = params[0];
            // With no upcoming event, the task returns null, so onPostExecute only clears the
            // loading flag.
            if (parent.nextEventIndex == -1) {
                return null;
            }

            nextRace = parent.eventItems.get(parent.nextEventIndex);
            return owmClient.dailyForecastWeatherAtCity(nextRace.openWeatherMapCityId);
        }

        @Override
        protected void onPostExecute(WeatherForecastResponse dailyForecastWeatherData) {
            // The loading flag is cleared, so a failed request is made again on a later bind. A null
            // result or a cancelled task changes nothing else, and the last forecast stays shown.
            isLoadingForecast = false;
            if (dailyForecastWeatherData == null || isCancelled())
                return;

            // Stored before notifying, so the rebind finds nextRaceForecast set and fills the
            // forecast views.
            nextRaceForecast = dailyForecastWeatherData;

            parent.notifyDataSetChanged();
        }
    }

    /**
     * Fetches current, daily and hourly weather for one position. The SparseBooleanArray check
     * lets only the first task for a given index make requests; later tasks return null, and
     * onPostExecute ignores a null result.
     */
    private class LoadWeatherForLocation extends AsyncTask<EventScheduleListAdapter, Void, WeatherResponses> {
        int locationIndex;
        EventScheduleListAdapter parent;
        EventLocation location;

        @Override
        protected WeatherResponses doInBackground(EventScheduleListAdapter... params) {
            parent = params[0];

            // indexOfKey is negative when the index is absent, so any entry, even one holding
            // false, counts as already loading.
            if (parent.weatherIsLoading.indexOfKey(locationIndex) >= 0)
                return null;

            parent.weatherIsLoading.append(locationIndex, true);
            WeatherResponses weatherData = new WeatherResponses();

            // With a null location, an empty WeatherResponses is still returned and stored, so the
            // row shows no weather and the index is never fetched again.
            if (location != null) {
                weatherData.currentWeatherData = owmClient.currentWeatherAtCity(location.openWeatherMapCityId);
                weatherData.dailyForecastWeatherData = owmClient.dailyForecastWeatherAtCity(location.openWeatherMapCityId);

                WeatherForecastResponse hourlyResponse = owmClient.hourlyForecastWeatherAtCity(location.openWeatherMapCityId);
                if (hourlyResponse != null) {
                    // Hourly entries are passed through smoothHourlyData before storing; getView
                    // reads the first smoothed entry as the current temperature.
                    List<ForecastWeatherData> smoothedHourlyForecasts = OwmClientWrapper.smoothHourlyData(hourlyResponse.getForecasts());
                    hourlyResponse.setForecasts(smoothedHourlyForecasts);
                    weatherData.hourlyForecastWeatherData = hourlyResponse;
                }

                // Past-day trimming needs the current-weather response as a reference, so it runs
                // only when both responses arrived; otherwise the daily forecast is stored
                // untrimmed.
                if (weatherData.currentWeatherData != null && weatherData.dailyForecastWeatherData != null) {
                    weatherData.dailyForecastWeatherData = OwmClientWrapper.removePastDayForecasts(weatherData.currentWeatherData, weatherData.dailyForecastWeatherData, location.timezone);
                }
            }

            return weatherData;
        }

        @Override
        protected void onPostExecute(WeatherResponses weatherData) {
            if (weatherData == null || isCancelled())
                return;

            // Because the index stays marked in weatherIsLoading, the task started by this
            // notify's rebind exits without fetching, which stops an endless reload cycle.
            parent.weatherForLocations.put(locationIndex, weatherData);
            parent.notifyDataSetChanged();
        }
    }

    /**
     * Holds the three responses for one location; any field may be null, and getView checks each
     * one before use.
     */
    public class WeatherResponses {
        public StatusWeatherData currentWeatherData;
        public WeatherForecastResponse dailyForecastWeatherData;
        public WeatherForecastResponse hourlyForecastWeatherData;
    }
}

/*
 * Drives the home-screen widget provider under Robolectric the way the widget host and the system
 * do: enable and disable broadcasts, alarm firings, and the update broadcast that tickAt sends
 * with Joda's clock fixed. Most tests follow one rhythm. A first tick makes the provider ask for a
 * network location. StandIn.giveLocation delivers one, and StandIn.finishLoads waits for the
 * weather from the local HTTP server. A second tick then redraws the widget views. Assertions read
 * those views through the shadow AppWidgetManager, and they also read the saved photo rows, the
 * scheduled alarms and the pending location requests. setUp and tearDown reset the provider's
 * static fields and Joda's clock, because both would otherwise carry from one test into the next.
 */
package com.selvilor.racingelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartator.racingelements.database.PhotoForLocation;
import com.gartator.racingelements.database.PhotoForLocationDataSource;
import com.gartator.racingelements.database.PhotoPackImage;
import com.gartator.racingelements.database.PhotoPackImageDataSource;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** J15: the home-screen widget, driven as the widget host drives it. */
@RunWith(RobolectricTestRunner.class)
public class CustomAppWidgetProviderTest {
    /**
     * Widget id that setUp binds to the provider; widget() renders whatever views the provider
     * last pushed for this id.
     */
    private static final int WIDGET = 7;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName provider = new ComponentName(app, CustomAppWidgetProvider.class);
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    /**
     * HTTP server started for each test in setUp and stopped in tearDown, after the loads that use
     * it have finished.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The provider keeps its state in static fields, which outlive each test's application.
        for (String name : new String[] {"addressesForLocation", "currentLocation",
                "currentBackgroundPhotoPackImage", "lastWeatherUpdateTime", "responses"}) {
            // getDeclaredField throws NoSuchFieldException for a name the provider no longer
            // declares, so a renamed field makes setUp fail rather than silently leave its old
            // value.
            Field field = CustomAppWidgetProvider.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        server = StandIn.startWeatherServer();
        // Without this binding, getViewFor(WIDGET) has no views to return.
        shadowOf(widgets).bindAppWidgetId(WIDGET, provider);
    }

    @After
    public void tearDown() throws Exception {
        // Finishes the loads still running before the server they read from stops.
        StandIn.finishLoads();
        // tickAt fixes Joda's clock; this puts it back on the system clock.
        DateTimeUtils.setCurrentMillisSystem();
        server.stop(0);
    }

    @Test
    public void enableTickWithWeatherClickAndDisable() throws Exception {
        BaseApplication.getInstance().setUsesCelsius(true);
        // Enabling is expected to schedule one repeating RTC alarm every 1000 ms, the widget's
        // clock tick.
        hostSends(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(1000, alarm.interval);

        // First tick with no location yet: the time label matches both "9:05" and "9:05 PM",
        // whichever clock format the device uses, and the title is still empty.
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(R.id.appwidget_timestamp_label).matches("\\d{1,2}:\\d\\d( [AP]M)?"));
        assertEquals("", text(R.id.appwidget_title));

        StandIn.giveLocation(37.77, -122.42);
        StandIn.finishLoads();
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("San Francisco", text(R.id.appwidget_title));
        assertEquals("Broken Clouds", text(R.id.appwidget_conditions));
        ImageView icon = (ImageView) widget().findViewById(R.id.appwidget_icon);
        // The condition icon's bitmap is scaled to the width of the font_size_35 dimension.
        assertEquals((int) app.getResources().getDimension(R.dimen.font_size_35),
                ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        // Celsius: the stand-in has 286.15-291.65 K (13-18.5 C) for San Francisco, +-2 K by day.
        int temp = Integer.parseInt(text(R.id.appwidget_current_temp).replace("\u00B0", ""));
        assertTrue(temp + " C", temp >= 12 && temp <= 19);
        // The label reads "high° / low°", so the text before the first "° / " is the high; for
        // example, "17° / 12°" gives 17.
        int high = Integer.parseInt(text(R.id.appwidget_high_low).split("\u00B0 / ")[0]);
        assertTrue(high + " C", high >= 14 && high <= 21);
        PhotoPackImage photo = widgetPhoto();
        // The background and the photographer signature both come from the photo row saved for
        // city id 0. They are found by drawable name, the signature as "signature_" plus the
        // photographer.
        assertEquals(id(photo.getImageNameForAndroidResource()), shownResource(R.id.appwidget_background_gradient));
        assertEquals(id("signature_" + photo.getPhotographer()), shownResource(R.id.photographer_signature));

        widget().findViewById(R.id.appwidget_background_gradient).performClick();
        assertEquals(WeatherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Disabling must cancel the tick alarm, leaving nothing scheduled.
        hostSends(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void weatherRefreshIsDueAfterOneMinuteUntilLoadedThenEveryThirty() throws Exception {
        // Trace: a tick at t adds one request, a tick at t+59 s adds none, and a tick at t+60 s
        // adds a second one while no location has arrived.
        long t = System.currentTimeMillis(), minute = 60000L;
        int before = locationRequests();
        tickAt(t);
        assertEquals(before + 1, locationRequests());
        tickAt(t + 59000);
        assertEquals(before + 1, locationRequests());
        tickAt(t + minute);
        assertEquals(before + 2, locationRequests());

        StandIn.giveLocation(37.77, -122.42);
        StandIn.finishLoads();
        // Once the location is delivered, the pending requests are gone, which is why the count at
        // t+30 min equals before. The weather loaded at t+1 min, so the next refresh is due at
        // t+31 min, not at t+30.
        tickAt(t + minute);
        assertEquals("San Francisco", text(R.id.appwidget_title));
        tickAt(t + 30 * minute);
        assertEquals(before, locationRequests());
        tickAt(t + 31 * minute);
        assertEquals(before + 1, locationRequests());
    }

    @Test
    public void photoKeptWithinTheSessionAndRenewedInANewOne() throws Exception {
        long t = System.currentTimeMillis(), minute = 60000L;
        tickAt(t);
        StandIn.giveLocation(37.77, -122.42);
        StandIn.finishLoads();
        tickAt(t);
        // The photo for the widget's location is stored under city id 0, the same row widgetPhoto
        // reads.
        PhotoForLocation first = new PhotoForLocationDataSource().findPhotoForCityId(0L);

        // The app in use keeps the session alive up to the refresh at 30 minutes (Paris, rain).
        for (int m = 4; m <= 28; m += 4) {
            // Each getSessionId call marks the session as in use; the calls run at t+4, t+8 and so
            // on up to t+28 min.
            DateTimeUtils.setCurrentMillisFixed(t + m * minute);
            BaseApplication.getInstance().getSessionId();
        }
        tickAt(t + 30 * minute);
        StandIn.giveLocation(48.85, 2.35);
        StandIn.finishLoads();
        tickAt(t + 30 * minute);
        assertEquals("Paris", text(R.id.appwidget_title));
        PhotoForLocation kept = new PhotoForLocationDataSource().findPhotoForCityId(0L);
        // Same session, so the same image is shown even though the city changed.
        assertEquals(first.getSessionId(), kept.getSessionId());
        assertEquals(first.getPhotoPackImageId(), kept.getPhotoPackImageId());
        assertEquals(id(widgetPhoto().getImageNameForAndroidResource()), shownResource(R.id.appwidget_background_gradient));

        // Thirty idle minutes later the session is over: a new photo from the queue.
        tickAt(t + 60 * minute);
        StandIn.giveLocation(37.77, -122.42);
        StandIn.finishLoads();
        tickAt(t + 60 * minute);
        assertEquals("San Francisco", text(R.id.appwidget_title));
        PhotoForLocation renewed = new PhotoForLocationDataSource().findPhotoForCityId(0L);
        // A new session id and a different image, which the widget shows at once.
        assertNotEquals(first.getSessionId(), renewed.getSessionId());
        assertNotEquals(first.getPhotoPackImageId(), renewed.getPhotoPackImageId());
        assertEquals(id(widgetPhoto().getImageNameForAndroidResource()), shownResource(R.id.appwidget_background_gradient));
    }

    @Test
    public void conditionWithoutAnIconLeavesTheIconEmpty() throws Exception {
        // The weather reaches the widget through a relay that drops each condition's icon name.
        String standIn = System.getProperty("owmclient.baseUrl");
        // Port 0 lets the system pick a free port, which is read back when the property is set
        // below.
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.createContext("/", exchange -> {
            byte[] body;
            // The relay's base URL ends in "/". substring(1) drops the request path's leading
            // slash before the path is appended to the previous base URL, so the query reaches the
            // original server unchanged.
            try (InputStream in = new URL(standIn + exchange.getRequestURI().toString().substring(1)).openStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                        .replaceAll(",\"icon\":\"\\w+\"", "").getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        relay.start();
        // Weather requests made after this go to the relay instead of the server from setUp.
        System.setProperty("owmclient.baseUrl", "http://127.0.0.1:" + relay.getAddress().getPort() + "/");
        try {
            long t = System.currentTimeMillis();
            tickAt(t);
            StandIn.giveLocation(37.77, -122.42);
            StandIn.finishLoads();
            tickAt(t);
            assertEquals("Broken Clouds", text(R.id.appwidget_conditions));
            // With no icon name in the reply, no drawable is set on the icon view.
            assertNull(((ImageView) widget().findViewById(R.id.appwidget_icon)).getDrawable());
        } finally {
            relay.stop(0);
        }
    }

    private void hostSends(String action) {
        // The explicit component sends the broadcast to this provider only; idling the main looper
        // runs its onReceive.
        app.sendBroadcast(new Intent(action).setComponent(provider));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A clock tick with the device's clock (as Joda reads it) at the given time. */
    private void tickAt(long millis) {
        DateTimeUtils.setCurrentMillisFixed(millis);
        // The broadcast carries no component, so it is delivered by its action alone.
        app.sendBroadcast(new Intent("com.selvilor.racingelements.widget.WEATHER_WIDGET_UPDATE"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the location, then waits for the weather loads it started and their results. */
    private int locationRequests() {
        // Counts the NETWORK_PROVIDER requests the shadow still holds. The count drops again once
        // a location has been delivered, as the refresh test relies on.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        return shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).size();
    }

    private PhotoPackImage widgetPhoto() {
        long imageId = new PhotoForLocationDataSource().findPhotoForCityId(0L).getPhotoPackImageId();
        return new PhotoPackImageDataSource().findByImageId(imageId);
    }

    private View widget() {
        return shadowOf(widgets).getViewFor(WIDGET);
    }

    private String text(int viewId) {
        return ((TextView) widget().findViewById(viewId)).getText().toString();
    }

    private int shownResource(int viewId) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, which can be
        // compared with id() below.
        return shadowOf(((ImageView) widget().findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    private int id(String drawable) {
        // getIdentifier returns 0 when no drawable has that name, so a missing resource never
        // equals a real resource id.
        return app.getResources().getIdentifier(drawable, "drawable", app.getPackageName());
    }
}

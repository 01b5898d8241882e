package com.selvilor.racingelements;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvilor.owmstandin.OwmStandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** Test support: the launcher, the OpenWeatherMap stand-in, the device's location, waiting for loads. */
public class StandIn {
    /** The launcher's intent for the app, resolved through the manifest as the launcher does. */
    public static Intent launcherIntent() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        return launcher.setClassName(found.activityInfo.packageName, found.activityInfo.name);
    }

    public static HttpServer startWeatherServer() throws Exception {
        HttpServer server = OwmStandInServer.start(new File("stubs/owm-server/owm-sample-data.txt"), 0);
        System.setProperty("owmclient.baseUrl",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/");
        return server;
    }

    /** Reports a network location (the stand-in's data has San Francisco at these coordinates). */
    public static void giveLocation(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
    }

    /** Runs the main looper, while background work goes on, until done answers true (10 s at most). */
    public static boolean waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Lets the background loads started so far end, and delivers their results; three rounds, as
     * a result may start another load (a weather result its photo's blur).
     */
    public static void finishLoads() throws Exception {
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The app's tasks run one after another, so this one runs once they have ended.
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            done.await(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first view under view whose text is text, or null. */
    public static View findByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

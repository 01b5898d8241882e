package com.selvilor.racingelements;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.selvilor.owmstandin.OwmStandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Test support: the OpenWeatherMap stand-in, the device's location, and waiting for loads. */
public class StandIn {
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
}

// Stand-in for the OpenWeatherMap 2.5 API: a small HTTP server on 127.0.0.1 that answers the
// current weather ("weather?id=", "weather?lat=&lon=") and forecast ("forecast?id=",
// "forecast/daily?id=&cnt=") requests under /data/2.5/ from a plain-text data file of cities,
// with times computed from the time of each request. JDK only, so it also runs as
// `java OwmStandInServer.java <data file> <port>`.
package com.selvilor.owmstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OwmStandInServer {
    /**
     * One line of the data file (tab-separated, lines starting with # skipped): id, name,
     * country, lat, lon, temp, temp_min, temp_max (Kelvin), humidity (%), pressure (hPa),
     * wind speed (m/s), condition id, main, description, icon, and mm of rain (or snow, when
     * main is "Snow") in 3 hours, or empty.
     */
    static class City {
        String[] f;
        int id;
        double lat, lon, temp, min, max;
        String rain;

        City(String line) {
            f = line.split("\t", -1);
            id = Integer.parseInt(f[0]);
            lat = Double.parseDouble(f[3]);
            lon = Double.parseDouble(f[4]);
            temp = Double.parseDouble(f[5]);
            min = Double.parseDouble(f[6]);
            max = Double.parseDouble(f[7]);
            rain = f.length > 15 ? f[15].trim() : "";
        }

        /** Seconds east of UTC of local solar time, from the longitude. */
        long offset() {
            return Math.round(lon / 15 * 3600);
        }

        /** Start of the local solar day that holds the given instant, in Unix seconds. */
        long dayStart(long t) {
            long local = t + offset();
            return local - Math.floorMod(local, 86400) - offset();
        }

        String weather(boolean day) {
            return String.format("[{\"id\":%s,\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"%s%s\"}]",
                    f[11], f[12], f[13], f[14].substring(0, 2), day ? "d" : "n");
        }

        String main(double t, double lo, double hi) {
            return String.format(Locale.ROOT, "{\"temp\":%.2f,\"temp_min\":%.2f,\"temp_max\":%.2f,\"pressure\":%s,\"humidity\":%s}",
                    t, lo, hi, f[9], f[8]);
        }

        String rainKey() {
            return f[12].equals("Snow") ? "snow" : "rain";
        }

        String precipitation() {
            return rain.isEmpty() ? "" : String.format(",\"%s\":{\"3h\":%s}", rainKey(), rain);
        }

        String coord() {
            return String.format(Locale.ROOT, "{\"lon\":%.4f,\"lat\":%.4f}", lon, lat);
        }

        String city() {
            return String.format("{\"id\":%d,\"name\":\"%s\",\"coord\":%s,\"country\":\"%s\"}", id, f[1], coord(), f[2]);
        }

        String current(long now) {
            // Sunrise is always 06:00 and sunset 18:00 local solar time, unlike the real API,
            // which gives astronomical times that change with date and latitude.
            long sunrise = dayStart(now) + 6 * 3600, sunset = sunrise + 12 * 3600;
            // Wind direction 230 and cloud cover 40 are fixed here for every city and time, where
            // the real API reports measured values.
            return String.format("{\"coord\":%s,\"weather\":%s,\"base\":\"stations\",\"main\":%s,"
                    + "\"wind\":{\"speed\":%s,\"deg\":230}%s,\"clouds\":{\"all\":40},\"dt\":%d,"
                    + "\"sys\":{\"country\":\"%s\",\"sunrise\":%d,\"sunset\":%d},\"id\":%d,\"name\":\"%s\",\"cod\":200}",
                    coord(), weather(now >= sunrise && now < sunset), main(temp, min, max), f[10], precipitation(),
                    now - 600, f[2], sunrise, sunset, id, f[1]);
        }

        /** 3-hour steps from the last step boundary at least 3 hours back, for 5 days ahead. */
        String hourly(long now) {
            long start = now - Math.floorMod(now, 10800) - 3 * 3600;
            List<String> list = new ArrayList<>();
            // 42 steps are built, starting one step in the past, whereas the real 5-day/3-hour
            // forecast gives 40 by default.
            for (int i = 0; i < 42; i++) {
                long dt = start + i * 10800L;
                double hour = Math.floorMod(dt + offset(), 86400) / 3600.0;
                // warmest at 15:00 local time, coolest at 03:00
                double t = (min + max) / 2 + (max - min) / 2 * Math.cos((hour - 15) / 24 * 2 * Math.PI);
                list.add(String.format("{\"dt\":%d,\"main\":%s,\"weather\":%s,\"wind\":{\"speed\":%s,\"deg\":230}%s}",
                        dt, main(t, t, t), weather(hour >= 6 && hour < 18), f[10], precipitation()));
            }
            return String.format("{\"cod\":\"200\",\"message\":0,\"cnt\":%d,\"list\":[%s],\"city\":%s}",
                    list.size(), String.join(",", list), city());
        }

        /** cnt days at local noon, starting yesterday; each day a little warmer or cooler. */
        String daily(long now, int cnt) {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < cnt; i++) {
                long dt = dayStart(now) + (i - 1) * 86400L + 12 * 3600;
                double d = (i * 3) % 5 - 2;
                list.add(String.format(Locale.ROOT, "{\"dt\":%d,\"temp\":{\"day\":%.2f,\"min\":%.2f,\"max\":%.2f,\"night\":%.2f,"
                        + "\"eve\":%.2f,\"morn\":%.2f},\"pressure\":%s,\"humidity\":%s,\"weather\":%s,\"speed\":%s,\"deg\":230,"
                        + "\"clouds\":40%s}", dt, temp + d, min + d, max + d, min + d, temp + d, min + d, f[9], f[8],
                        weather(true), f[10], rain.isEmpty() ? "" : ",\"" + rainKey() + "\":" + rain));
            }
            return String.format("{\"city\":%s,\"cod\":\"200\",\"message\":0,\"cnt\":%d,\"list\":[%s]}",
                    city(), list.size(), String.join(",", list));
        }
    }

    public static HttpServer start(File dataFile, int port) throws IOException {
        List<City> cities = new ArrayList<>();
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                cities.add(new City(line));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data/2.5/", exchange -> answer(exchange, cities));
        server.start();
        return server;
    }

    static void answer(HttpExchange exchange, List<City> cities) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/data/2.5/".length());
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        // Only id, lat, lon and cnt are ever read; appid and units are ignored, so there is no key
        // check and every temperature stays in Kelvin, unlike the real API, which refuses requests
        // without a valid appid (HTTP 401) and converts temperatures when units is given.
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        long now = System.currentTimeMillis() / 1000L;
        int status = 200;
        String body;
        try {
            City city = null;
            if (query.containsKey("id")) {
                int id = Integer.parseInt(query.get("id"));
                for (City c : cities) {
                    city = c.id == id ? c : city;
                }
            } else if (path.equals("weather")) {
                double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("lon"));
                double best = Double.MAX_VALUE;
                for (City c : cities) {
                    double dLon = Math.abs(c.lon - lon) % 360;
                    dLon = Math.min(dLon, 360 - dLon) * Math.cos(Math.toRadians(lat));
                    double d = (c.lat - lat) * (c.lat - lat) + dLon * dLon;
                    if (d < best) {
                        best = d;
                        city = c;
                    }
                }
            }
            if (city == null || !(path.equals("weather") || path.equals("forecast") || path.equals("forecast/daily"))) {
                status = 404;
                body = "{\"cod\":\"404\",\"message\":\"city not found\"}";
            } else if (path.equals("weather")) {
                body = city.current(now);
            } else if (path.equals("forecast")) {
                body = city.hourly(now);
            } else {
                body = city.daily(now, Integer.parseInt(query.getOrDefault("cnt", "7")));
            }
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"cod\":\"400\",\"message\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        HttpServer server = start(new File(args.length > 0 ? args[0] : "stubs/owm-server/owm-sample-data.txt"), port);
        System.out.println("OpenWeatherMap stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/");
    }
}

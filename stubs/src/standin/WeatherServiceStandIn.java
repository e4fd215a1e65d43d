/*
 * Stand-in for the weather web service, which can't be reached here. A small HTTP server on
 * 127.0.0.1 that answers the daily forecast (/data/2.5/forecast/daily) and the city search
 * (/data/2.5/find) with values it computes from the request: position or city, number of days,
 * units. The service's host name is pointed at this machine by the JVM setting jdk.net.hosts.file
 * (see README); the app's URL is not changed.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves made-up weather: each request's query string is parsed into a parameter map and handed to
 * find or forecast, and the JSON they build is sent back with status 200. Forecasts come from the
 * position, the date and a hash of both, not from observations, so asking again for the same place
 * and day repeats the answer. Unlike the real service, it asks for no API key, so a missing or
 * wrong appid never yields an error.
 */
public class WeatherServiceStandIn {

    /** The cities it knows: id, name, country, latitude, longitude. */
    static final Object[][] CITIES = {
        { 1001, "Berlin", "DE", 52.52, 13.40 }, { 1002, "Bern", "CH", 46.95, 7.45 },
        { 1003, "Hamburg", "DE", 53.55, 9.99 }, { 1004, "Madrid", "ES", 40.42, -3.70 },
        { 1005, "Malaga", "ES", 36.72, -4.42 }, { 1006, "Vienna", "AT", 48.21, 16.37 },
        { 1007, "London", "GB", 51.51, -0.13 }, { 1008, "Londonderry", "GB", 55.00, -7.32 },
        { 1009, "Paris", "FR", 48.86, 2.35 }, { 1010, "New York", "US", 40.71, -74.01 },
        { 1011, "Sydney", "AU", -33.87, 151.21 }, { 1012, "Oslo", "NO", 59.91, 10.75 },
    };

    private static final String[][] CONDITIONS = {
        { "800", "Clear", "clear sky", "01" }, { "801", "Clouds", "few clouds", "02" },
        { "802", "Clouds", "scattered clouds", "03" }, { "803", "Clouds", "broken clouds", "04" },
        { "500", "Rain", "light rain", "10" }, { "211", "Thunderstorm", "thunderstorm", "11" },
        { "601", "Snow", "snow", "13" },
    };

    private static HttpServer server;

    /** Starts the server on 127.0.0.1 at the port (80 for the app's URL), once. */
    public static synchronized void start(int port) throws IOException {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data/2.5/forecast/daily", exchange -> answer(exchange, forecast(query(exchange))));
        server.createContext("/data/2.5/find", exchange -> answer(exchange, find(query(exchange))));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(pair.substring(0, eq).toLowerCase(Locale.ROOT), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String city(Object[] c) {
        return "{\"id\":" + c[0] + ",\"name\":" + quote((String) c[1]) + ",\"coord\":{\"lat\":" + c[3] + ",\"lon\":" + c[4]
                + "},\"sys\":{\"country\":" + quote((String) c[2]) + "},\"country\":" + quote((String) c[2]) + "}";
    }

    /** The cities whose name holds the query, ignoring case; an empty query finds none. */
    static String find(Map<String, String> params) {
        String q = params.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        StringBuilder list = new StringBuilder();
        int count = 0;
        for (Object[] c : CITIES) {
            if (!q.isEmpty() && ((String) c[1]).toLowerCase(Locale.ROOT).contains(q)) {
                list.append(count++ == 0 ? "" : ",").append(city(c));
            }
        }
        return "{\"message\":\"like\",\"cod\":\"200\",\"count\":" + count + ",\"list\":[" + list + "]}";
    }

    /**
     * Daily forecasts from today for cnt days at the city or position asked for: temperatures
     * follow the latitude and the season, and the day's weather, wind and rain come from a hash
     * of the position and the date, in the units asked for (metric, imperial, or Kelvin and m/s).
     */
    static String forecast(Map<String, String> params) {
        Object[] place = { 0, "", "", parse(params.get("lat")), parse(params.get("lon")) };
        // An id that matches none of the listed cities falls back to the lat and lon parameters,
        // or to 0, 0 when those are absent, where the real service answers with a not-found error.
        if (params.containsKey("id")) {
            for (Object[] c : CITIES)
                if (String.valueOf(c[0]).equals(params.get("id")))
                    place = c;
        }
        double lat = ((Number) place[3]).doubleValue();
        double lon = ((Number) place[4]).doubleValue();
        int cnt = (int) Math.max(1, Math.min(16, parse(params.getOrDefault("cnt", "7"))));
        String units = params.getOrDefault("units", "");
        StringBuilder list = new StringBuilder();
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < cnt; i++) {
            long epochDay = Math.floorDiv(day.getTimeInMillis() + day.get(Calendar.ZONE_OFFSET) + day.get(Calendar.DST_OFFSET), 86400000L);
            int seed = Math.abs((int) (Math.round(lat * 100) * 73856093L ^ Math.round(lon * 100) * 19349663L ^ epochDay * 83492791L));
            double season = Math.cos(2 * Math.PI * (day.get(Calendar.DAY_OF_YEAR) - 15 + (lat < 0 ? 182 : 0)) / 365.0);
            double base = 28 - 0.45 * Math.abs(lat) - Math.abs(lat) / 4 * season + (seed % 600) / 100.0 - 3;
            double min = base - 4, max = base + 3;
            int kind = (seed / 7) % 100;
            int c = kind < 35 ? 0 : kind < 55 ? 1 : kind < 70 ? 2 : kind < 80 ? 3 : kind < 95 ? 4 : 5;
            if (c >= 4 && max < 1)
                c = 6;
            double speed = ((seed / 13) % 120) / 10.0;
            double precipitation = ((seed / 17) % 100) / 10.0 + 0.2;
            String[] w = CONDITIONS[c];
            list.append(i == 0 ? "" : ",").append("{\"dt\":").append(day.getTimeInMillis() / 1000)
                .append(",\"temp\":{\"min\":").append(temperature(min, units)).append(",\"max\":").append(temperature(max, units))
                .append("},\"weather\":[{\"id\":").append(w[0]).append(",\"main\":").append(quote(w[1]))
                .append(",\"description\":").append(quote(w[2])).append(",\"icon\":").append(quote(w[3] + "d"))
                .append("}],\"speed\":").append(units.equals("imperial") ? round(speed * 2.2369362920544) : speed);
            if (c == 4 || c == 5)
                list.append(",\"rain\":").append(precipitation);
            else if (c == 6)
                list.append(",\"snow\":").append(precipitation);
            list.append("}");
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        return "{\"cod\":\"200\",\"city\":" + city(place) + ",\"cnt\":" + cnt + ",\"list\":[" + list + "]}";
    }

    private static double temperature(double celsius, String units) {
        if (units.equals("metric"))
            return round(celsius);
        if (units.equals("imperial"))
            return round(celsius * 9 / 5 + 32);
        return round(celsius + 273.15);
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static double parse(String value) {
        try {
            return Double.parseDouble(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}

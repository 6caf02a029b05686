/*
 * Stand-in for the sunrise-sunset web API, which can't be reached here. It computes the times for
 * real with the standard sunrise equation: GET /json?lat=..&lng=..&date=YYYY-MM-DD&formatted=0
 * answers the ten values in UTC, day_length in seconds; a latitude, longitude or date it cannot
 * read answers 400 with the status INVALID_REQUEST. Run on its own: java sunrisesunset.SunriseSunsetServer [port]
 */
package sunrisesunset;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

public class SunriseSunsetServer {

    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'+00:00'").withZone(ZoneOffset.UTC);

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/json", SunriseSunsetServer::answer);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        String body;
        int code = 200;
        try {
            double lat = Double.parseDouble(query.get("lat"));
            double lng = Double.parseDouble(query.get("lng"));
            if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) {
                throw new IllegalArgumentException();
            }
            body = "{\"results\":" + results(lat, lng, LocalDate.parse(query.get("date")))
                    + ",\"status\":\"OK\"}";
        } catch (RuntimeException e) {
            code = 400;
            body = "{\"results\":\"\",\"status\":\"INVALID_REQUEST\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The ten values as a JSON object, from the sunrise equation for that place and day. */
    static String results(double lat, double lng, LocalDate date) {
        // Days since 2000-01-01 12:00 UTC (Julian day 2451545) at noon of the date.
        double n = date.toEpochDay() + 2440588 - 2451545;
        double meanSolarTime = n - lng / 360;
        double anomaly = Math.toRadians((357.5291 + 0.98560028 * meanSolarTime) % 360);
        double center = 1.9148 * Math.sin(anomaly) + 0.02 * Math.sin(2 * anomaly)
                + 0.0003 * Math.sin(3 * anomaly);
        double eclipticLongitude = Math.toRadians(
                (Math.toDegrees(anomaly) + center + 180 + 102.9372) % 360);
        double transit = 2451545 + meanSolarTime + 0.0053 * Math.sin(anomaly)
                - 0.0069 * Math.sin(2 * eclipticLongitude);
        double declination = Math.asin(Math.sin(eclipticLongitude) * Math.sin(Math.toRadians(23.4397)));
        double phi = Math.toRadians(lat);

        double sunHourAngle = hourAngle(90.833, phi, declination);
        long dayLength = Double.isNaN(sunHourAngle)
                ? (Math.sin(phi) * Math.sin(declination) > 0 ? 86400 : 0)
                : Math.round(sunHourAngle / 180 * 86400);
        return "{\"sunrise\":\"" + time(transit, -sunHourAngle)
                + "\",\"sunset\":\"" + time(transit, sunHourAngle)
                + "\",\"solar_noon\":\"" + time(transit, 0)
                + "\",\"day_length\":" + dayLength
                + twilight("civil", transit, hourAngle(96, phi, declination))
                + twilight("nautical", transit, hourAngle(102, phi, declination))
                + twilight("astronomical", transit, hourAngle(108, phi, declination)) + "}";
    }

    /** The sun's hour angle in degrees at the given zenith, NaN when it never reaches it. */
    private static double hourAngle(double zenith, double phi, double declination) {
        double cos = (Math.cos(Math.toRadians(zenith)) - Math.sin(phi) * Math.sin(declination))
                / (Math.cos(phi) * Math.cos(declination));
        return Math.abs(cos) > 1 ? Double.NaN : Math.toDegrees(Math.acos(cos));
    }

    private static String twilight(String name, double transit, double hourAngle) {
        return ",\"" + name + "_twilight_begin\":\"" + time(transit, -hourAngle)
                + "\",\"" + name + "_twilight_end\":\"" + time(transit, hourAngle) + "\"";
    }

    /** The Julian date transit plus hourAngle degrees as UTC; the epoch's first second when none. */
    private static String time(double transit, double hourAngle) {
        if (Double.isNaN(hourAngle)) {
            return FORMAT.format(Instant.ofEpochSecond(1));
        }
        double julian = transit + hourAngle / 360;
        return FORMAT.format(Instant.ofEpochSecond(Math.round((julian - 2440587.5) * 86400)));
    }
}

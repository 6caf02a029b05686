/*
 * Sets up the test environment around the app and reads its screen back. prepare starts a local
 * sun-times HTTP server, reusing it once started, and points the suncalc.api system property at
 * it. The Robolectric shadows grant location, set a last-known GPS fix and set the address the
 * geocoder returns, while end clears SharedPref's static fields. The reading helpers pull the ten
 * shown values and the top banner from an activity. expected fetches the same server answer and
 * formats it as the screen should, so tests compare the two. waitFor pumps the main looper between
 * polls so that posted callbacks run.
 */
package pl.quavelio.suncalc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import sunrisesunset.SunriseSunsetServer;

/**
 * The host's and the device's part, for the tests and the start: the sun-times server, the
 * location permission, the fix and the geocoder's place name.
 */
final class Host {

    /**
     * The order matches the keys in expected, with the day length last, so values and expected
     * line up index by index.
     */
    static final int[] VALUE_IDS = {R.id.sunriseTV, R.id.sunsetTV, R.id.solarNoonTV,
            R.id.astronomicalDawnTV, R.id.nauticalDawnTV, R.id.civilDawnTV,
            R.id.astronomicalDuskTV, R.id.nauticalDuskTV, R.id.civilDuskTV, R.id.dayLenghtTV};

    private static HttpServer server;

    /** Points the app at the stand-in server. */
    static void prepare() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port; later calls reuse the running server.
            server = SunriseSunsetServer.start(0);
        }
        // Rewritten on every call because a test may append a path to this property, and the next
        // test must start from the plain address.
        System.setProperty("suncalc.api", "http://127.0.0.1:" + server.getAddress().getPort());
        // The field is static and outlives a test, so an address set earlier is cleared here.
        PlaceGeocoder.addresses = Collections.emptyList();
    }

    /** Ends the app's run as its process would: the next one's AppController prepares SharedPref anew. */
    static void end() throws Exception {
        // Fails with NoSuchFieldException if SharedPref stops declaring fields of these exact
        // names, which would break every test's teardown.
        for (String name : new String[]{"sharedPreferences", "editor"}) {
            Field field = SharedPref.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A last-known GPS fix, or none for a null place, and the geocoder's answer for it. */
    static void giveFix(double lat, double lng, String place) {
        // For a null place the last-known location stays null, so the provider reports no fix and
        // lat and lng are ignored.
        Location location = null;
        if (place != null) {
            location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(lat);
            location.setLongitude(lng);
        }
        shadowOf(app().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // An address is queued even for a null place, only with a null locality, which is where
        // the place name goes.
        Address address = new Address(Locale.getDefault());
        address.setLocality(place);
        PlaceGeocoder.addresses = Collections.singletonList(address);
    }

    /** The device's geocoder: every look-up answers the address that giveFix set. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {

        /**
         * Static, so tests can swap the answer, null included, between look-ups; every coordinate
         * gets the same answer.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns the list itself rather than a copy, so a test that edits an address in it
            // changes the next answer too.
            return addresses;
        }
    }

    static void idle() {
        // Runs the tasks queued on the main looper so far, such as network responses delivered
        // back to it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after ten seconds of wall time; the condition is checked after each idle, so a
        // result posted just before the deadline still counts.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The pause lets background threads, such as the HTTP request, post their result
            // before the next idle.
            Thread.sleep(20);
        }
    }

    static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // activity has no view with that id.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String[] values(Activity activity) {
        String[] values = new String[VALUE_IDS.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = text(activity, VALUE_IDS[i]);
        }
        return values;
    }

    /** The server's answer for the place and the date, as the screen shows it in the device's zone. */
    static String[] expected(double lat, double lng, String date) throws Exception {
        // Asks the same server directly with formatted=0, so the times can be parsed as ISO-8601
        // offsets and the day length read as whole seconds.
        URL url = new URL(System.getProperty("suncalc.api") + "/json?lat=" + lat + "&lng=" + lng
                + "&date=" + date + "&formatted=0");
        JSONObject results;
        try (InputStream in = url.openStream()) {
            results = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("results");
        }
        String[] keys = {"sunrise", "sunset", "solar_noon", "astronomical_twilight_begin",
                "nautical_twilight_begin", "civil_twilight_begin", "astronomical_twilight_end",
                "nautical_twilight_end", "civil_twilight_end"};
        // Ten slots: the nine times from the keys, then the day length at index 9.
        String[] shown = new String[10];
        for (int i = 0; i < keys.length; i++) {
            // Each instant is formatted in the default zone and locale at medium length, the form
            // the screen is expected to show.
            shown[i] = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault()).format(
                    Date.from(OffsetDateTime.parse(results.getString(keys[i])).toInstant()));
        }
        int seconds = results.getInt("day_length");
        // For example, 2552 seconds gives 0 hours, 2552 / 60 = 42 minutes and 2552 % 60 = 32
        // seconds, shown as 00:42:32. Locale.ROOT keeps the digits ASCII.
        shown[9] = String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60,
                seconds % 60);
        return shown;
    }

    /** The banner on top: its colour, title and message, or null when none shows. */
    static String banner(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner is taken to be a child added after the layout, so a content root with fewer
        // than two children means none shows.
        if (content.getChildCount() < 2) {
            return null;
        }
        // The last child is taken as the banner, and its second child is expected to hold the
        // title and the message in that order. Any other layout throws ClassCastException or
        // NullPointerException.
        ViewGroup banner = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        ViewGroup texts = (ViewGroup) banner.getChildAt(1);
        // The colour is the integer ARGB value, so a red banner starts with Color.RED's number.
        return ((ColorDrawable) banner.getBackground()).getColor() + " "
                + ((TextView) texts.getChildAt(0)).getText() + ": "
                + ((TextView) texts.getChildAt(1)).getText();
    }
}

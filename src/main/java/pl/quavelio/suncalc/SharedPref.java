/*
 * Static access to one private SharedPreferences file, named after the app package, that holds the
 * last download time, a date setting, coordinates and the last location name. init must run before
 * any other method, because every getter and setter uses the static fields it fills.
 */
package pl.quavelio.suncalc;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {

    private static SharedPreferences sharedPreferences;

    /**
     * One editor is kept and reused, and each setter writes through apply, which saves
     * asynchronously.
     */
    private static SharedPreferences.Editor editor;

    private static final String LAST_DOWNLOAD = "LastDownload";
    private static final String DATE = "Date";

    private static final String LONGITUDE = "Lng";
    private static final String LATITUDE = "Lat";
    private static final String LOCATION = "Location";
    private static final String LOCATION_NAME = "LocationName";

    public static void init(Context context) {
        // Both fields are set only while null, so repeat calls change nothing and the first
        // context passed is the one kept.
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context
                    .MODE_PRIVATE);
        }

        if (editor == null) {
            editor = sharedPreferences.edit();
        }
    }


    public static void setDateSetting(int setting) {
        editor.putInt(DATE, setting);
        editor.apply();
    }

    public static int getDateSetting() {
        return sharedPreferences.getInt(DATE, 0);
    }

    public static void setLastDownload(Long lastDownload) {
        editor.putLong(LAST_DOWNLOAD, lastDownload);
        editor.apply();
    }

    public static long getLastDownload() {
        // The -1 default lets callers test for a value greater than 0 to know whether any download
        // was recorded.
        return sharedPreferences.getLong(LAST_DOWNLOAD, -1);
    }

    public static void setLatLng(double lat, double lng) {
        // The doubles are narrowed to float, which keeps only about seven significant digits.
        editor.putFloat(LATITUDE, (float) lat);
        editor.apply();
        editor.putFloat(LONGITUDE, (float) lng);
        editor.apply();
    }

    public static float getLat() {
        // 200 lies outside every valid latitude and longitude, so it marks a value that was never
        // stored.
        return sharedPreferences.getFloat(LATITUDE, 200);
    }

    public static float getLng() {
        return sharedPreferences.getFloat(LONGITUDE, 200);
    }

    public static void setLastLocationName(String lastLocationName) {
        editor.putString(LOCATION_NAME, lastLocationName);
        editor.apply();
    }

    public static String getLastLocationName() {
        return sharedPreferences.getString(LOCATION_NAME, "");
    }
}

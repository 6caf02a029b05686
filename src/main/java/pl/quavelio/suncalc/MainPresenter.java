/*
 * Fetches sun event times for a place and day from a sunrise-sunset web API, turns them into
 * display strings for the view, and decides from stored state when a fresh download is due.
 * downloadSunData builds the query URL and queues a Volley JSON request. Its success callback
 * converts nine UTC timestamps to local medium-style times and the day length to HH:MM:SS. Both
 * the success and error paths hide the progress bar first. A successful parse records the download
 * time in SharedPref, which checkIfUpdateIsNeeded later reads, along with the last location name,
 * to ask for a new fetch on a new day or place.
 */
package pl.quavelio.suncalc;

import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MainPresenter implements MainContract.MainPresenterContract {

    /**
     * Every result and error is reported here, and the request listeners call it after
     * downloadSunData has already returned.
     */
    MainContract.MainViewContract view;

    public MainPresenter(MainContract.MainViewContract view) {
        this.view = view;
    }

    @Override
    public void downloadSunData(String lat, String lng, String year, String month, String day) {

        // The system property suncalc.api points the app at another server of the same API.
        String urlStart = System.getProperty("suncalc.api", "https://api.sunrise-sunset.org") +
                "/json?lat=";
        String urlMiddle = "&lng=";
        String urlDate = "&date=";
        String urlFinish = "&formatted=0";
        // The parts are joined as given, so the date must already be in yyyy-MM-dd shape, which
        // prepareDateStrings produces; formatted=0 is what makes the response carry timestamps and
        // a day length in seconds, the shape the parsing below relies on.
        String urlString = urlStart + lat + urlMiddle + lng +
                urlDate + year + "-" + month + "-" + day + urlFinish;

        // JSON Object keys:
        // "sunrise", "sunset", "solar_noon", "astronomical_twilight_begin",
        // "nautical_twilight_begin", "civil_twilight_begin", "astronomical_twilight_end",
        // "nautical_twilight_end", "civil_twilight_end", "day_length"

        final String[] keys = new String[]{"sunrise", "sunset", "solar_noon",
                "astronomical_twilight_begin", "nautical_twilight_begin",
                "civil_twilight_begin", "astronomical_twilight_end", "nautical_twilight_end",
                "civil_twilight_end", "day_length"};

        //Request a JSON response from API
        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(Request.Method.GET, urlString, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject responseJsonObject) {
                                // One slot per key in the same order: slots 0 to 8 get local clock
                                // times and the last slot gets the day length, then the whole
                                // array goes to setAllSunTVs.
                                String[] data = new String[keys.length];
                                // A missing "results" object or key raises JSONException, which is
                                // handled below by resetting the view.
                                try {
                                    //Access ("results" key) in JSON Object
                                    JSONObject results = responseJsonObject
                                            .getJSONObject("results");
                                    //Date format: yyyy-MM-dd'T'HH:mm:ss+00:00

                                    TimeZone utcZone = TimeZone.getTimeZone("UTC");
                                    // Stops one short of the end because the last key, day_length,
                                    // is a count of seconds rather than a timestamp.
                                    for (int i = 0; i < keys.length - 1; i++) {
                                        //Setting Calendar instance
                                        Calendar calendar = Calendar.getInstance();
                                        // Fields are set in UTC to match the +00:00 offset of the
                                        // API timestamps; the formatter converts them to the
                                        // device zone afterwards.
                                        calendar.setTimeZone(utcZone);
                                        // Parsing uses fixed character positions: year 0-3, month
                                        // 5-6, day 8-9, hour 11-12, minute 14-15, second 17-18.
                                        String content = results.getString(keys[i]);

                                        //Get year and assign value to Calendar
                                        String yearNumber = content.substring(0, 4);
                                        int yearInt = Integer.valueOf(yearNumber);
                                        calendar.set(Calendar.YEAR, yearInt);

                                        //Get month and assign value to Calendar
                                        String monthNumber = content.substring(5, 7);
                                        int monthInt = Integer.valueOf(monthNumber) - 1;
                                        //Note: Month starts counting from "0"
                                        // (Like array elements numbers),
                                        // so we have to subtract 1 to get a value of a real month
                                        calendar.set(Calendar.MONTH, monthInt);

                                        //Get day and assign value to Calendar
                                        String dayString = content.substring(8, 10);
                                        int dayInt = Integer.valueOf(dayString);
                                        calendar.set(Calendar.DAY_OF_MONTH, dayInt);

                                        //Get hour and assign value to Calendar
                                        String hourString = content.substring(11, 13);
                                        int hourInt = Integer.valueOf(hourString);
                                        calendar.set(Calendar.HOUR_OF_DAY, hourInt);

                                        //Get minute and assign value to Calendar
                                        String minuteString = content.substring(14, 16);
                                        int minuteInt = Integer.valueOf(minuteString);
                                        calendar.set(Calendar.MINUTE, minuteInt);

                                        //Get second and assign value to Calendar
                                        String secondString = content.substring(17, 19);
                                        int secondInt = Integer.valueOf(secondString);
                                        calendar.set(Calendar.SECOND, secondInt);

                                        // The MEDIUM time style shows only the clock time without
                                        // the date, in the device's locale.
                                        DateFormat dateFormat =
                                                DateFormat.getTimeInstance
                                                        (DateFormat.MEDIUM, Locale.getDefault());

                                        // A sunrise at 04:30:00 UTC becomes 06:30:00 on a device
                                        // two hours ahead of UTC.
                                        dateFormat.setTimeZone(TimeZone.getDefault());

                                        data[i] = dateFormat.format(calendar.getTime());
                                    }

                                    // The last key is "day_length", given in seconds

                                    int dayLength = Integer.valueOf(results.getString
                                            (keys[keys.length - 1]));
                                    // For example, 45296 seconds gives 754 minutes and 56 seconds,
                                    // then 12 hours and 34 minutes, so the result is "12:34:56".
                                    int minutes = dayLength / 60;
                                    int seconds = dayLength % 60;
                                    int hours;
                                    // Under an hour, hours stays 0 and minutes is already below
                                    // 60.
                                    if (minutes >= 60) {
                                        hours = minutes / 60;
                                        minutes = minutes % 60;
                                    } else {
                                        hours = 0;
                                    }
                                    String hoursString;
                                    String minutesString;
                                    String secondsString;
                                    // Each unit is padded to at least two digits so the result
                                    // reads like a clock; 9 hours, 5 minutes and 3 seconds give
                                    // "09:05:03".
                                    if (hours < 10) {
                                        hoursString = "0" + hours;
                                    } else {
                                        hoursString = String.valueOf(hours);
                                    }
                                    if (minutes < 10) {
                                        minutesString = "0" + minutes;
                                    } else {
                                        minutesString = String.valueOf(minutes);
                                    }

                                    if (seconds < 10) {
                                        secondsString = "0" + seconds;
                                    } else {
                                        secondsString = String.valueOf(seconds);
                                    }
                                    data[data.length - 1] = hoursString + ":" + minutesString +
                                            ":" + secondsString;

                                    view.makeProgressBarInvisible();
                                    view.setAllSunTVs(data);
                                    // The time is stored only after a successful parse, so a
                                    // failed request leaves the previous timestamp in place for
                                    // checkIfUpdateIsNeeded to compare with today.
                                    SharedPref.setLastDownload(Calendar.getInstance()
                                            .getTimeInMillis());

                                } catch (JSONException e) {
                                    //Error with JSON object parsing
                                    view.makeProgressBarInvisible();

                                    // This is the same recovery as the network error path: the
                                    // shown values are cleared and the user is notified.
                                    view.setAllToUnknown();

                                    view.showErrorSnackbar();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Error with getting information from API
                        // or with getting information due to no network
                        view.makeProgressBarInvisible();

                        view.setAllToUnknown();
                        view.showErrorSnackbar();

                    }
                });
        //Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void prepareDateStrings(int year, int month, int day) {
        String monthText;
        // Calendar months count from 0. For example, month 0 and day 5 give "01" and "05".
        int monthNumber = month + 1;
        String dayText;
        if (monthNumber < 10) {
            monthText = "0" + monthNumber;
        } else {
            monthText = String.valueOf(monthNumber);
        }
        if (day < 10) {
            dayText = "0" + day;
        } else {
            dayText = String.valueOf(day);
        }
        // The year is left unpadded, and the three strings go to the view in the same order that
        // the date query in downloadSunData uses.
        String yearText = String.valueOf(year);

        view.setDateStrings(yearText, monthText, dayText);
    }

    @Override
    public void requestPermissionIfNeeded() {
        // From API level M onward, location access is granted at run time, so the view is asked to
        // request it; on older versions it is granted at install, so data preparation starts
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Need to ask user about permission for showing his location
            view.requestPermissionForGPS(true);
        } else {
            //Permission is granted by default
            view.prepareDataForDownload();
        }
    }

    @Override
    public boolean checkIfUpdateIsNeeded(String locationName) {
        //Checking if needed to update data
        boolean updateNeeded = false;
        // getLastDownload returns -1 when nothing is stored, so a first run falls into the else
        // branch and counts as a changed date.
        long lastDownload = SharedPref.getLastDownload();
        boolean dateChanged;
        if (lastDownload > 0) {
            //Compare the day of the last download with today
            Calendar lastDownloadCalendar = Calendar.getInstance();
            lastDownloadCalendar.setTimeInMillis(lastDownload);
            Calendar now = Calendar.getInstance();
            // Day, month and year are compared in the device's zone, so a download at 23:59 and a
            // check at 00:01 count as different days.
            dateChanged = lastDownloadCalendar.get(Calendar.DAY_OF_MONTH) !=
                    now.get(Calendar.DAY_OF_MONTH) ||
                    lastDownloadCalendar.get(Calendar.MONTH) !=
                            now.get(Calendar.MONTH) ||
                    lastDownloadCalendar.get(Calendar.YEAR) !=
                            now.get(Calendar.YEAR);
        } else {
            dateChanged = true;
        }

        // An empty stored name means no location was saved yet, so it never counts as a change;
        // otherwise any difference, case included, does.
        boolean locationChanged = !TextUtils.isEmpty(SharedPref
                .getLastLocationName()) &&
                !SharedPref.getLastLocationName().equals(locationName);

        if (dateChanged || locationChanged) {
            updateNeeded = true;
        }

        // Only a date change makes the view reset its date; a location change alone leaves it
        // untouched.
        if (dateChanged) {
            view.setAppropriateDate();
        }
        return updateNeeded;
    }
}

/*
 * Checks the app end to end under Robolectric. Each test builds MainActivity, first setting the
 * permission, fix and geocoder answer through Host where it needs them. It then waits for the
 * download from the local server and compares the screen with Host.expected's rendering of the
 * same answer. setUp moves the default time zone and prepares the server, and tearDown restores
 * the zone and clears SharedPref's static handles. Helpers cover a fully downloaded start, picking
 * a date, following a menu item to the activity it starts, and answering the consent form.
 */
package pl.quavelio.suncalc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.quavelio.suncalc.Host.banner;
import static pl.quavelio.suncalc.Host.expected;
import static pl.quavelio.suncalc.Host.text;
import static pl.quavelio.suncalc.Host.values;
import static pl.quavelio.suncalc.Host.waitFor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * What the app does, each run from MainActivity as the manifest starts it under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PlaceGeocoder.class)
public class MainActivityTest {

    /**
     * Stored coordinates are compared with these within 1e-4, so small rounding in storage does
     * not fail a test.
     */
    private static final double LAT = 52.2297;
    private static final double LNG = 21.0122;
    /**
     * Ten dashes, one for each value row: the screen's placeholder when no data is shown.
     */
    private static final String[] DASHES = new String[10];

    static {
        Arrays.fill(DASHES, "-");
    }

    /**
     * Read when JUnit creates the test instance, before setUp changes the default, so tearDown can
     * put the original back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // A zone away from UTC, so that a value shown in UTC would differ.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Host.prepare();
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        Host.end();
    }

    private static String day(Calendar calendar) {
        // Formats a date in the long style for the default locale, as the date row is expected to
        // read.
        return DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(calendar.getTime());
    }

    private static String iso(Calendar calendar) {
        // %tF gives yyyy-MM-dd, for example 2026-06-21, the form of the server's date parameter.
        return String.format(Locale.ROOT, "%tF", calendar);
    }

    private static MainActivity downloaded(ActivityController<MainActivity> controller) throws Exception {
        Host.grantLocation();
        Host.giveFix(LAT, LNG, "Warsaw");
        // setup drives create, start, postCreate, resume and visible, which reach the location and
        // download path. The permission and fix must therefore be in place first, as the two lines
        // above ensure.
        MainActivity activity = controller.setup().get();
        // A dash in the sunrise row means no data yet; any other text means the answer has been
        // shown.
        waitFor(() -> !"-".equals(text(activity, R.id.sunriseTV)));
        return activity;
    }

    private static void pickDate(MainActivity activity, int year, int month, int day) {
        // Clicking the date row is expected to open a DatePickerDialog; the cast fails if the
        // latest dialog is any other kind.
        activity.findViewById(R.id.dateLayout).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero, as in Calendar: JUNE is 5.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void startShowsTodayAndAsksForTheLocation() {
        // No permission is granted and no fix is given, so the activity should ask for fine
        // location instead of downloading.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("SunCalc", activity.getSupportActionBar().getTitle());
        assertEquals(day(Calendar.getInstance()), text(activity, R.id.dateTV));
        assertEquals(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void sunTimesForTheFixAndTodayAreShownAndStored() throws Exception {
        // Taken before the start, so the stored last-download time can be checked to fall at or
        // after it.
        long before = System.currentTimeMillis();
        MainActivity activity = downloaded(Robolectric.buildActivity(MainActivity.class));
        assertEquals("Warsaw", text(activity, R.id.locationTV));
        // Compares all ten rows, day length included, against the server's answer for today's
        // date.
        assertArrayEquals(expected(LAT, LNG, iso(Calendar.getInstance())), values(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(LAT, SharedPref.getLat(), 1e-4);
        assertEquals(LNG, SharedPref.getLng(), 1e-4);
        assertTrue(SharedPref.getLastDownload() >= before);
    }

    @Test
    public void refusedDownloadShowsDashesAndTheErrorBanner() throws Exception {
        Host.grantLocation();
        Host.giveFix(LAT, LNG, "Warsaw");
        // An address where the server answers 404.
        System.setProperty("suncalc.api", System.getProperty("suncalc.api") + "/missing");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The banner appears only after the failed request returns, so the test waits for it
        // before reading it.
        waitFor(() -> banner(activity) != null);
        assertEquals(Color.RED + " Error!: " + activity.getString(R.string.error_downloading_data),
                banner(activity));
        assertArrayEquals(DASHES, values(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void noFixShowsUnknownAndTheLocationBanner() {
        Host.grantLocation();
        // The permission is granted but no fix was given, so the GPS provider has no last-known
        // location.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.unknown), text(activity, R.id.locationTV));
        assertArrayEquals(DASHES, values(activity));
        assertEquals(Color.RED + " Error!: " + activity.getString(R.string.problems_with_location),
                banner(activity));
    }

    @Test
    public void locationRowRefreshesThePlaceOrSaysItCannot() throws Exception {
        MainActivity activity = downloaded(Robolectric.buildActivity(MainActivity.class));
        // Only the fix and the geocoder answer change. The row click is expected to re-read both
        // before returning, as nothing is idled before the assertions.
        Host.giveFix(50.06, 19.94, "Krakow");
        activity.findViewById(R.id.locationLayout).performClick();
        assertEquals("Krakow", text(activity, R.id.locationTV));
        assertEquals(Color.GREEN + " Info: " + activity.getString(R.string.updated_user_location),
                banner(activity));

        // A geocoder with no service or no match may answer null: the place is no_data.
        Address address = Host.PlaceGeocoder.addresses.get(0);
        Host.PlaceGeocoder.addresses = null;
        activity.findViewById(R.id.locationLayout).performClick();
        assertEquals(activity.getString(R.string.no_data), text(activity, R.id.locationTV));

        // The place name falls back through the address fields, then to no_data.
        Host.PlaceGeocoder.addresses = Collections.singletonList(address);
        // A null locality and an empty sub-admin area both count as missing, so the name falls
        // through to the country.
        address.setLocality(null);
        address.setSubAdminArea("");
        address.setCountryName("Poland");
        activity.findViewById(R.id.locationLayout).performClick();
        assertEquals("Poland", text(activity, R.id.locationTV));
        address.setCountryName(null);
        activity.findViewById(R.id.locationLayout).performClick();
        assertEquals(activity.getString(R.string.no_data), text(activity, R.id.locationTV));

        // A null place removes the fix, so the refresh cannot update and the error banner shows
        // instead.
        Host.giveFix(0, 0, null);
        activity.findViewById(R.id.locationLayout).performClick();
        assertEquals(Color.RED + " Error!: " + activity.getString(R.string.cannot_update_location),
                banner(activity));
    }

    @Test
    public void deniedPermissionOffersTheSettingsAndGrantedDownloads() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // A first denial can be asked again: no dialog. Denied for good, the dialog leads to the settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], true);
        // Remembered so the test can show that the first denial opened no new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(before, ShadowDialog.getLatestDialog());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], false);
        activity.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.location_needed), shadowOf(dialog).getTitle());
        assertArrayEquals(DASHES, values(activity));
        // Cleared so the intent read below is the one started by the dialog's button.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:pl.quavelio.suncalc"), intent.getData());

        // The permission and fix are set before the grant is reported, because the granted path
        // goes on to read the fix and download.
        Host.grantLocation();
        Host.giveFix(LAT, LNG, "Warsaw");
        activity.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> !"-".equals(text(activity, R.id.sunriseTV)));
        assertArrayEquals(expected(LAT, LNG, iso(Calendar.getInstance())), values(activity));
    }

    @Test
    public void pickedDateIsShownAndDownloaded() throws Exception {
        MainActivity activity = downloaded(Robolectric.buildActivity(MainActivity.class));
        pickDate(activity, 2026, Calendar.JUNE, 21);
        assertEquals(day(new GregorianCalendar(2026, Calendar.JUNE, 21)), text(activity, R.id.dateTV));
        // The update button fetches data for the picked date; the test then polls until every row
        // matches the server's answer for 2026-06-21.
        activity.findViewById(R.id.updateButton).performClick();
        String[] june = expected(LAT, LNG, "2026-06-21");
        waitFor(() -> Arrays.equals(june, values(activity)));
    }

    private static Intent startedFromMenu(MainActivity activity, int itemId) {
        // Cleared first so the intent returned is the one started by this click, not an earlier
        // one.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).clickMenuItem(itemId);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tomorrowSettingIsTheDateOnTheNextStart() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = startedFromMenu(activity, R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // SettingsActivity stores the choice on the click itself, so no further step is needed
        // before the next start.
        settings.findViewById(R.id.tomorrowRB).performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // A second MainActivity in the same test reads the stored setting, so its date row should
        // show tomorrow.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(day(tomorrow), text(next, R.id.dateTV));
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = startedFromMenu(activity, R.id.action_about);
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // This holds only while the build's version name is 3.2, as AboutActivity formats
        // BuildConfig.VERSION_NAME into the string.
        assertEquals("Version 3.2", text(about, R.id.versionTV));
    }

    @Test
    public void rateShowsTheRateDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The expected title comes from the rating library's own string resource.
        assertEquals(activity.getString(hotchemi.android.rate.R.string.rate_dialog_title),
                shadowOf(dialog).getTitle());
    }

    @Test
    public void rotationKeepsDatePlaceAndCoordinatesAndDownloadsAgain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Downloads for today, then picks 21 June 2026 without pressing update, so the rows still
        // hold today's values at the rotation.
        pickDate(downloaded(controller), 2026, Calendar.JUNE, 21);
        // With the fix removed, the place and coordinates after recreation can only come from
        // saved state.
        Host.giveFix(0, 0, null);
        MainActivity rotated = controller.recreate().get();
        assertEquals("Warsaw", text(rotated, R.id.locationTV));
        assertEquals(day(new GregorianCalendar(2026, Calendar.JUNE, 21)), text(rotated, R.id.dateTV));
        String[] june = expected(LAT, LNG, "2026-06-21");
        waitFor(() -> Arrays.equals(june, values(rotated)));
    }

    @Test
    public void newDayOnReturnResetsTheDateAndDownloadsAgain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = downloaded(controller);
        pickDate(activity, 2026, Calendar.JUNE, 21);
        // One day in milliseconds: 24 * 3600 * 1000 = 86,400,000, which fits in an int before it
        // is widened to long.
        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000;
        SharedPref.setLastDownload(yesterday);
        // Stops and restarts the same activity instance, as a user leaving and returning would.
        // The return path is expected to see the older download and reset the picked date to
        // today.
        controller.pause().stop().restart().resume();
        assertEquals(day(Calendar.getInstance()), text(activity, R.id.dateTV));
        // The stored download time moves forward only when the new download completes, which is
        // what the wait watches.
        waitFor(() -> SharedPref.getLastDownload() > yesterday);
        assertArrayEquals(expected(LAT, LNG, iso(Calendar.getInstance())), values(activity));
    }

    private static void consentAnswerShowsTheAd(int button, String ad) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The consent form is expected to be the first dialog a fresh start shows.
        AlertDialog form = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(form.isShowing());
        form.getButton(button).performClick();
        Host.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // The ad view is read as text, so it is expected to be a TextView whose label names the
        // kind of ad.
        assertEquals(ad, text(activity, R.id.adView));
    }

    @Test
    public void personalizedConsentShowsTheAd() {
        consentAnswerShowsTheAd(DialogInterface.BUTTON_POSITIVE, "Ad");
    }

    @Test
    public void nonPersonalizedConsentShowsTheNonPersonalizedAd() {
        // The negative button exists only when the form was built with the non-personalized
        // option.
        consentAnswerShowsTheAd(DialogInterface.BUTTON_NEGATIVE, "Ad (non-personalized)");
    }
}

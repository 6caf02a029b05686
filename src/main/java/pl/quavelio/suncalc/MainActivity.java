/*
 * Drives the one screen that shows sun times for a single place and date: sunrise, sunset, solar
 * noon, the three dawns and dusks, and day length. It also handles location permission, the date
 * choice and banner ads around that screen. The activity holds the chosen coordinates and date and
 * hands them to a presenter. The presenter sends the formatted date back through setDateStrings
 * and later delivers results through setAllSunTVs and the error and progress callbacks. A latitude
 * or longitude of 200.0 means "no location", since real values never go past 90 and 180 in
 * magnitude. Ads load only after the consent check chooses personalized or non-personalized
 * requests.
 */
package pl.quavelio.suncalc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.irozon.sneaker.Sneaker;

import hotchemi.android.rate.AppRate;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements MainContract.MainViewContract {
    private Button updateButton;
    private ProgressBar progressBar;
    private AlertDialog alertDialog;
    private LinearLayout locationLayout;
    private LinearLayout dateLayout;
    private TextView locationTV;
    private TextView dateTV;


    private TextView astronomicalDuskTV;
    private TextView nauticalDuskTV;
    private TextView civilDuskTV;
    private TextView astronomicalDawnTV;
    private TextView nauticalDawnTV;
    private TextView civilDawnTV;
    private TextView sunriseTV;
    private TextView sunsetTV;
    private TextView solarNoonTV;
    private TextView dayLengthTV;

    private AdView adView;
    /**
     * Both values start at the 200.0 sentinel through the instance initializer and return to it
     * whenever the location is lost; every download path checks that both are below 200 first.
     */
    private Double latitude;
    private Double longitude;
    /**
     * These follow Calendar conventions: month is zero-based, as Calendar.MONTH and the date
     * picker supply it, so 0 is January.
     */
    private int day,month,year;
    private DatePickerDialog datePickerDialog;
    private ConsentForm form;

    private ProgressBar adProgressBar;
    /**
     * Lets onStart skip its refresh on the start that comes right after onCreate, because onCreate
     * already loads or clears the data itself.
     */
    private boolean wasOnCreateJustCalled;
    /**
     * Set only by setDateStrings when the presenter answers prepareDateStrings; downloads send
     * these strings instead of the int fields, so they must be rebuilt after every date change.
     */
    private String yearString;
    private String monthString;
    private String dayString;
    private Typeface face;
    /**
     * The last ad request built after consent; onResume reuses it to reload a hidden ad, or reruns
     * the consent check while it is still null.
     */
    private AdRequest request;
    private MainContract.MainPresenterContract presenter;

    {latitude=longitude=200.0;}
    /**
     * Wires up the views, dialogs, fonts and ads. It then either restores the previous state after
     * recreation, or starts fresh from the configured date and lets the presenter decide about
     * permission. The presenter is created right after the layout because later steps in this
     * method call it.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        wasOnCreateJustCalled=true; //flag indicates if onCreate was just called
        face = Typeface.createFromAsset(getAssets(),
                "quicksandregular.ttf");
        presenter = new MainPresenter(this);
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Applies the custom font to the toolbar title by finding the child TextView whose text
        // equals the title; the loop stops at the first match.
        for(int i=0;i<toolbar.getChildCount();i++){
            View child = toolbar.getChildAt(i);
            if(child instanceof TextView){
                TextView toolbarTV = (TextView)child;
                if(toolbarTV.getText().equals(toolbar.getTitle())){
                    toolbarTV.setTypeface(face);
                    break;
                }
            }
        }
        adView = findViewById(R.id.adView);
        adProgressBar = findViewById(R.id.adProgressBar);
        // Starts the asynchronous consent lookup early; ads are only loaded later, from its
        // callbacks.
        checkForConsent();
        // Dialog shown when the location permission has been denied for good: "yes" clears the
        // values and opens this app's system settings page so the permission can be granted there,
        // and "no" only clears them.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.location_needed));
        builder.setMessage(getString(R.string.you_didnt_give_permission));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.yes),
                (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    setAllToUnknownAndNull();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    // The package URI selects this app's own details screen rather than a general
                    // settings list.
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                });

        builder.setNegativeButton(getString(R.string.no),
                (dialog, id) -> {
                    dialog.dismiss();
                    setAllToUnknownAndNull();
                });
        alertDialog = builder.create();
        LinearLayout ll = findViewById(R.id.content_main_layout);
        setFontForContainer(ll);
        astronomicalDuskTV = findViewById(R.id.astronomicalDuskTV);
        nauticalDuskTV = findViewById(R.id.nauticalDuskTV);
        civilDuskTV = findViewById(R.id.civilDuskTV);
        astronomicalDawnTV = findViewById(R.id.astronomicalDawnTV);
        nauticalDawnTV = findViewById(R.id.nauticalDawnTV);
        civilDawnTV = findViewById(R.id.civilDawnTV);
        locationTV = findViewById(R.id.locationTV);
        dateTV = findViewById(R.id.dateTV);
        sunriseTV = findViewById(R.id.sunriseTV);
        sunsetTV = findViewById(R.id.sunsetTV);
        solarNoonTV = findViewById(R.id.solarNoonTV);
        dayLengthTV = findViewById(R.id.dayLenghtTV);
        progressBar = findViewById(R.id.progressBar);
        updateButton = findViewById(R.id.updateButton);
        locationLayout = findViewById(R.id.locationLayout);
        dateLayout = findViewById(R.id.dateLayout);
        updateButton.setTypeface(face);
        // The update button downloads for the stored coordinates, the date row opens the picker,
        // and the location row re-reads the location without downloading.
        updateButton.setOnClickListener(view -> prepareDataForDownload());
        dateLayout.setOnClickListener(view -> createDateDialog());
        locationLayout.setOnClickListener(view -> requestPermissionForGPS(false));
        // Values come from onSaveInstanceState. The date strings are not saved, so they are
        // rebuilt through the presenter before any download.
        if(savedInstanceState != null){ //recreating after screen rotation
            day =  savedInstanceState.getInt("DAY"); //restore
            month = savedInstanceState.getInt("MONTH");
            year = savedInstanceState.getInt("YEAR");
            locationTV.setText(savedInstanceState.getString("LOCATION_NAME"));
            latitude = savedInstanceState.getDouble("LATITUDE");
            longitude = savedInstanceState.getDouble("LONGITUDE");

            presenter.prepareDateStrings(year,month,day);
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH,day);
            formatDate(c.getTime());
            // Restored coordinates of 200.0 mean no location was known before recreation, so the
            // screen is cleared instead of downloading.
            if(latitude<200 && longitude <200)
                presenter.downloadSunData(String.valueOf(latitude), String.valueOf(longitude),
                        yearString,monthString,dayString);
            else
                setAllToUnknownAndNull();

        }
        else{
            Calendar c = Calendar.getInstance(); //current date
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
            // setAppropriateDate recomputes the date anyway, applying the today-or-tomorrow
            // setting and filling the date strings and label.
            setAppropriateDate();
            // On a first start the presenter decides whether to ask for location; a granted
            // request then leads to a download through onRequestPermissionsResult.
            presenter.requestPermissionIfNeeded();
        }
        // Thresholds for the rate prompt: at least 1 day since install, at least 3 launches, and 2
        // days between reminders; the following call checks them on every creation.
        AppRate.with(this)
                    .setInstallDays(1)
                    .setLaunchTimes(3)
                    .setRemindInterval(2)
                    .setShowLaterButton(true)
                    .setDebug(BuildConfig.DEBUG)
                    .monitor();
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * When permission is held and downloadNow is true, it fetches data at once; when downloadNow
     * is false, it only refreshes the location label and coordinates and reports the outcome in a
     * banner. Without permission it only asks for it with request code 0.
     * onRequestPermissionsResult then downloads on a grant, whatever downloadNow was.
     */
    @Override
    public void requestPermissionForGPS(boolean downloadNow) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    0);
        }
        else {
            if(downloadNow) //downloading sun data automatically after permission is granted
                prepareDataForDownload();
            else{
                if(getCurrentLocation())
                    showGreenSnackbarAtTheTop(getString(R.string.updated_user_location));
                else
                    showSnackbarAtTheTop(getString(R.string.cannot_update_location));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {
        // If request was cancelled, user did not give permission
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 0, the one used by requestPermissionForGPS, is handled; any other code
        // is ignored.
        switch (requestCode) {
            case 0: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // prepareDataForDownload re-reads the location only when the stored
                    // coordinates hold the 200.0 sentinel; otherwise it downloads for the ones
                    // already stored.
                    prepareDataForDownload();
                }
                else {

                    if (permissions.length > 0) {
                        // False when the user denied the permission for good, so it can't be
                        // asked again. In that case the dialog offers a route to the settings.
                        // Otherwise only the values are cleared.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                                permissions[0])) {
                            alertDialog.show();
                            setAllToUnknownAndNull();
                        }
                        else {
                            setAllToUnknownAndNull();
                        }
                    }

                }
                break;
            }
        }
    }

    /**
     * Fills the ten result views from the presenter's array in a fixed order: 0 sunrise, 1 sunset,
     * 2 solar noon, 3 to 5 astronomical, nautical and civil dawn, 6 to 8 the same dusks, 9 day
     * length. The array must hold at least ten entries or the loop throws. The progress bar is
     * hidden once all ten are set.
     */
    @Override
    public void setAllSunTVs(String[] tvStringArray) {
        TextView[] textViewArray={sunriseTV,sunsetTV,solarNoonTV,
                astronomicalDawnTV,nauticalDawnTV,civilDawnTV,
                astronomicalDuskTV,nauticalDuskTV,civilDuskTV,dayLengthTV};
        for(int i=0;i<10;i++)
            textViewArray[i].setText(tvStringArray[i]);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens a picker preset to the current year, month and day fields. A chosen date updates those
     * fields, the date label and, through the presenter, the date strings. It does not start a
     * download itself; the update button or refresh does that with the new strings.
     */
    private void createDateDialog() {
        Calendar c = Calendar.getInstance();
        datePickerDialog = new DatePickerDialog(this, (datePicker, y, mon, d) -> {
            year = y;
            month = mon;
            day = d;
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH,day);
            String formattedDateString = DateFormat.getDateInstance(DateFormat.LONG,
                    Locale.getDefault())
                    .format(c.getTime());
            dateTV.setText(formattedDateString);
            presenter.prepareDateStrings(year,month,day);
        }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Downloads sun data for the stored coordinates, reading the current location first when they
     * hold the 200.0 sentinel. It relies on date strings already set through setDateStrings. When
     * a location is available, the coordinates are saved through SharedPref before the presenter
     * is called. If no location can be found, the progress bar is hidden, the screen is cleared
     * and an error banner is shown.
     */
    @Override
    public void prepareDataForDownload(){
        progressBar.setVisibility(View.VISIBLE);

        boolean currentLocationObtained = false;

        // Example: after a denial both values are 200.0, so getCurrentLocation runs; if it finds a
        // last known fix, it replaces both values and returns true.
        if(latitude >= 200.0 || longitude >= 200.0) currentLocationObtained =
                getCurrentLocation();

        if ((latitude < 200.0 && longitude < 200.0) || currentLocationObtained) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH,day);
            SharedPref.setLastLocationName("");
            SharedPref.setLatLng(latitude,longitude);
            presenter.downloadSunData(String.valueOf(latitude), String.valueOf(longitude),
                    yearString,monthString,dayString);
        }
        else {
            makeProgressBarInvisible();
            setAllToUnknownAndNull();
            showSnackbarAtTheTop(getString(R.string.problems_with_location));
        }
    }

    @Override
    public void makeProgressBarInvisible() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showErrorSnackbar() {
        showSnackbarAtTheTop(getString(R.string.error_downloading_data));
    }

    /**
     * Red banner at the top of the screen from the Sneaker library, hidden after 2500 ms; used for
     * failures.
     */
    private void showSnackbarAtTheTop(String message){
        Sneaker.with(this)
                .setTitle("Error!")
                .setMessage(message,Color.WHITE)
                .setIcon(android.R.drawable.stat_notify_error,Color.WHITE)
                .setTypeface(Typeface.createFromAsset(getAssets(),
                        "quicksandregular.ttf"))
                .setDuration(2500)
                .autoHide(true)
                .setHeight(150)
                .sneak(Color.RED);
    }

    /**
     * The same banner in green with black text, used when the location update succeeds.
     */
    private void showGreenSnackbarAtTheTop(String message){
        Sneaker.with(this)
                .setTitle("Info",Color.BLACK)
                .setMessage(message,Color.BLACK)
                .setIcon(android.R.drawable.stat_notify_error,Color.BLACK)
                .setTypeface(Typeface.createFromAsset(getAssets(),
                        "quicksandregular.ttf"))
                .setDuration(2500)
                .autoHide(true)
                .setHeight(150)
                .sneak(Color.GREEN);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Clears the ten values, sets the location label to unknown and resets both coordinates to the
     * 200.0 sentinel, so the next download has to find a fresh location.
     */
    private void setAllToUnknownAndNull(){
        locationTV.setText(getString(R.string.unknown));
        astronomicalDuskTV.setText("-");
        nauticalDuskTV.setText("-");
        civilDuskTV.setText("-");
        astronomicalDawnTV.setText("-");
        nauticalDawnTV.setText("-");
        civilDawnTV.setText("-");
        sunriseTV.setText("-");
        sunsetTV.setText("-");
        solarNoonTV.setText("-");
        dayLengthTV.setText("-");
        makeProgressBarInvisible(); // its needed here when this method is called elsewhere than downloadData()
        longitude=latitude=200.0;
    }

    /**
     * Clears only the ten values and leaves the location label, coordinates and progress bar
     * alone; this is the version the view contract offers the presenter.
     */
    @Override
    public void setAllToUnknown() {
        astronomicalDuskTV.setText("-");
        nauticalDuskTV.setText("-");
        civilDuskTV.setText("-");
        astronomicalDawnTV.setText("-");
        nauticalDawnTV.setText("-");
        civilDawnTV.setText("-");
        sunriseTV.setText("-");
        sunsetTV.setText("-");
        solarNoonTV.setText("-");
        dayLengthTV.setText("-");
    }

    /**
     * Sets the date fields to today, or to tomorrow when the SharedPref date setting is 1, then
     * passes them to the presenter and the label. Example: on 31 December with setting 1, add
     * rolls the calendar to 1 January, giving the next year, month 0 and day 1.
     */
    @Override
    public void setAppropriateDate(){
        Calendar c = Calendar.getInstance(); //current date
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        if(SharedPref.getDateSetting()==1){ //today+1
            c.add(Calendar.DAY_OF_MONTH,1);
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }
        presenter.prepareDateStrings(year,month,day);
        formatDate(c.getTime());
    }

    /**
     * Long, locale-dependent date format for the label, the same format the picker callback
     * writes.
     */
    private void formatDate(Date date){
        String formattedDateString = DateFormat.getDateInstance(DateFormat.LONG,
                Locale.getDefault())
                .format(date);
        dateTV.setText(formattedDateString);
    }

    /**
     * Callback for prepareDateStrings; every later download sends the strings stored here.
     */
    @Override
    public void setDateStrings(String yearString, String monthString, String dayString){
        this.yearString = yearString;
        this.monthString = monthString;
        this.dayString = dayString;
    }

    /**
     * Refresh and rate consume the event by returning true; about and settings start their screens
     * and then fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.action_refresh:
                prepareDataForDownload();
                return true;
            case R.id.action_about:
                startActivity(new Intent(MainActivity.this,AboutActivity.class));
                break;
            case R.id.action_rate:
                AppRate.with(this).showRateDialog(this);
                return true;
            case R.id.action_settings:
                startActivity(new Intent(MainActivity.this,SettingsActivity.class));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Walks the tree depth-first, giving every TextView the custom font and recursing into nested
     * groups. Button extends TextView, so buttons inside the tree get the font too.
     */
    @Override
    public void setFontForContainer(ViewGroup viewTree) {
        for (int i = 0; i < viewTree.getChildCount(); i++) {
            View child = viewTree.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(face);
            } else if (child instanceof ViewGroup)
                setFontForContainer((ViewGroup) child);
        }
    }

    /**
     * Saves what the restore branch of onCreate reads back. A 200.0 sentinel is saved as it is, so
     * a state without a location stays without one after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble("LATITUDE", latitude);
        outState.putDouble("LONGITUDE", longitude);
        outState.putString("LOCATION_NAME", locationTV.getText().toString());
        // day/month/year are used to show the datePickerDialog.
        outState.putInt("YEAR", year);
        outState.putInt("MONTH", month);
        outState.putInt("DAY", day);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The first onStart right after onCreate is skipped; on later starts
        // the data is refreshed if the presenter says an update is needed.
        if(!wasOnCreateJustCalled && presenter.checkIfUpdateIsNeeded(locationTV.getText().toString()))
        {
            // Valid coordinates are reloaded for the current date strings; otherwise the screen is
            // cleared.
            if(latitude < 200 && longitude < 200){
                progressBar.setVisibility(View.VISIBLE);
                presenter.downloadSunData(String.valueOf(latitude), String.valueOf(longitude),
                        yearString,monthString,dayString);
            }
            else{
                setAllToUnknownAndNull();
            }
        }
        // Cleared after the check, so only the start that follows onCreate is skipped.
        wasOnCreateJustCalled = false;
    }

    /**
     * Reads the last known fix from GPS, falls back to the network provider, and stores its
     * coordinates. It returns true whenever a fix exists, even if naming the place fails. When
     * there is no fix, or when a SecurityException signals the permission is missing, the
     * coordinates go back to 200.0 and it returns false.
     */
    private boolean getCurrentLocation(){
        LocationManager locationManager  = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location location;
        try {
            location =  locationManager
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(location == null)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if(location!=null){
                longitude= location.getLongitude();
                latitude=location.getLatitude();
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                List<Address> addresses = null;
                try {
                    addresses = geocoder.getFromLocation(
                            latitude,
                            longitude,
                            // get just a single address.
                            1);
                    if (addresses != null && addresses.size() > 0) {
                        // Picks the first non-empty name in this order: locality, sub-admin area,
                        // admin area, country. Example: with no locality but a sub-admin area, the
                        // label shows the sub-admin area; with all four empty, it shows the
                        // no-data text.
                        String [] addressFields = {addresses.get(0).getLocality(),
                                addresses.get(0).getSubAdminArea(),
                                addresses.get(0).getAdminArea(),
                                addresses.get(0).getCountryName()};
                        String locationString = getString(R.string.no_data);
                        for(String s : addressFields)
                            if(!TextUtils.isEmpty(s)){
                                locationString = s;
                                break;
                            }
                        locationTV.setText(locationString);
                    }
                    else
                        locationTV.setText(getString(R.string.no_data));
                }
                catch (IOException ioException) {
                    // A geocoder I/O failure only affects the label; the coordinates stay set and
                    // the method still returns true.
                    locationTV.setText(getString(R.string.no_data));
                }
                return true;
            }
            else
            {
                longitude = 200.0;
                latitude = 200.0;
                return false;
            }
        }
        catch (SecurityException e){
            longitude = 200.0;
            latitude = 200.0;
            return false;
        }
    }

    /**
     * Asks the consent library for the user's status and picks the ad request type from it. A
     * stored personalized or non-personalized status loads the matching ads. An unknown status
     * opens a consent form when the user is in the EEA or the region is unknown, and otherwise
     * loads personalized ads. If the lookup fails, the ad area is hidden.
     */
    private void checkForConsent() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.addTestDevice(getString(R.string.test_device_id));
        consentInformation.addTestDevice(getString(R.string.test_device_id2));
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                switch (consentStatus) {
                    case PERSONALIZED:
                        showPersonalizedAds();
                        break;
                    case NON_PERSONALIZED:
                        showNonPersonalizedAds();
                        break;
                    case UNKNOWN:
                        ConsentInformation consentInformation = ConsentInformation.getInstance(getBaseContext());
                        if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                            requestConsent();
                        } else {
                            showPersonalizedAds();
                        }
                        break;
                }
            }
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                setAdViewAndProgressBarToGone();
            }
        });
    }

    /**
     * Builds a consent form that also offers non-personalized ads and shows it as soon as it has
     * loaded. Closing the form with a status loads the matching ads; closing it with an unknown
     * status, or a form error, hides the ad area.
     */
    private void requestConsent() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://privacy.example/policy");
        } catch (MalformedURLException e) {}
        form = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        showForm();
                    }

                    @Override
                    public void onConsentFormOpened() {}

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        switch (consentStatus) {
                            case PERSONALIZED:
                                showPersonalizedAds();
                                break;
                            case NON_PERSONALIZED:
                                showNonPersonalizedAds();
                                break;
                            case UNKNOWN:
                                setAdViewAndProgressBarToGone();
                                break;
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        setAdViewAndProgressBarToGone();
                    }
                })
                .withNonPersonalizedAdsOption()
                .build();
        form.load();
    }

    /**
     * Skips the call while the form field is still null.
     */
    private void showForm() {
        if(form!=null)
        form.show();
    }

    /**
     * Loads a standard ad request and keeps it for onResume. A load failure hides the ad area only
     * while the view is INVISIBLE and waiting with its spinner, so an ad already on screen stays
     * visible if a later load fails.
     */
    private void showPersonalizedAds(){
        request = new AdRequest.Builder().build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                setAdViewToVisible();
            }
            @Override
            public void onAdFailedToLoad(LoadAdError i) {
                if(adView.getVisibility() == View.INVISIBLE)
                    setAdViewAndProgressBarToGone();
            }
        });
        adView.loadAd(request);
    }

    /**
     * Works like showPersonalizedAds, but the extras bundle with npa set to 1 asks the AdMob
     * adapter for non-personalized ads.
     */
    private void showNonPersonalizedAds(){
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        request = new AdRequest
                .Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                setAdViewToVisible();
            }
            @Override
            public void onAdFailedToLoad(LoadAdError i) {
                if(adView.getVisibility() == View.INVISIBLE)
                    setAdViewAndProgressBarToGone();
            }
        });
        adView.loadAd(request);
    }

    /**
     * GONE collapses the ad area and its spinner; onResume treats GONE as the signal to try
     * loading again.
     */
    private void setAdViewAndProgressBarToGone(){
        adView.setVisibility(View.GONE);
        adProgressBar.setVisibility(View.GONE);
    }

    /**
     * An ad is on screen, so the spinner is hidden.
     */
    private void setAdViewToVisible(){
        adView.setVisibility(View.VISIBLE);
        adProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Waiting state: the ad is hidden but keeps its space, and the spinner shows.
     */
    private void setAdViewToInvisible(){
        adView.setVisibility(View.INVISIBLE);
        adProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * On return, a collapsed ad area is put back into the waiting state. It is reloaded with the
     * last request, or the consent check is rerun if no request was ever built. A visible ad is
     * only resumed. All the ad work runs before the superclass call.
     */
    @Override
    protected void onResume() {
        if(adView!=null) {
            if (adView.getVisibility() == View.GONE) {
                setAdViewToInvisible();
                if (request != null) {
                    adView.loadAd(request);
                } else {
                    checkForConsent();
                }
            } else if (adView.getVisibility() == View.VISIBLE) {
                adView.resume();
            }
        }
        super.onResume();
    }

    /**
     * Dismisses both dialogs so neither stays attached to the window while the activity is paused,
     * then pauses the ad and sets a fade for the transition.
     */
    @Override
    protected void onPause() {
        if(alertDialog!=null)
            alertDialog.dismiss();
        if (datePickerDialog != null)
            datePickerDialog.dismiss();
        if (adView != null)
            adView.pause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        super.onPause();
    }

    /**
     * Cancels requests queued under AppController.TAG and releases the ad view before the activity
     * goes away.
     */
    @Override
    protected void onDestroy() {
        AppController.getInstance().cancelPendingRequests(AppController.TAG);
        if(adView != null)
            adView.destroy();
        super.onDestroy();
    }
}

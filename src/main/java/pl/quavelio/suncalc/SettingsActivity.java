/*
 * Checks the radio button for the stored start-date setting and writes each new choice back to
 * SharedPref as soon as it changes, with no save step.
 */
package pl.quavelio.suncalc;

import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lets the user choose the date shown on start: today (setting 0) or tomorrow (setting 1).
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        RadioGroup dateRadioGroup = findViewById(R.id.dateRadioGroup);
        dateRadioGroup.check(SharedPref.getDateSetting() == 1 ? R.id.tomorrowRB : R.id.todayRB);
        // Any checked id other than tomorrowRB stores 0, including the -1 that a cleared group
        // reports.
        dateRadioGroup.setOnCheckedChangeListener((group, checkedId) ->
                SharedPref.setDateSetting(checkedId == R.id.tomorrowRB ? 1 : 0));
    }
}

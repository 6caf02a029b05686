/*
 * Shows the about screen, filling its version line by formatting the version string resource with
 * the build's version name.
 */
package pl.quavelio.suncalc;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView versionTV = findViewById(R.id.versionTV);
        versionTV.setText(getString(R.string.version, BuildConfig.VERSION_NAME));
    }
}

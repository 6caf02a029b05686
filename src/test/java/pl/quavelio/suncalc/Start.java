package pl.quavelio.suncalc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: runs the app under Robolectric for the place given by -Dlat, -Dlng and -Dplace, with
 * the sun times from the stand-in server, prints the screen's rows and writes
 * target/screenshot.png. Not part of the test run: mvn test -Dtest=Start -Dlat=.. -Dlng=.. -Dplace=..
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PlaceGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static final String[] NAMES = {"Sunrise", "Sunset", "Solar noon", "Astronomical dawn",
            "Nautical dawn", "Civil dawn", "Astronomical dusk", "Nautical dusk", "Civil dusk",
            "Day length"};

    @Test
    public void start() throws Exception {
        Host.prepare();
        Host.grantLocation();
        Host.giveFix(Double.parseDouble(System.getProperty("lat", "52.2297")),
                Double.parseDouble(System.getProperty("lng", "21.0122")),
                System.getProperty("place", "Warsaw"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        System.out.println("Location: " + Host.text(activity, R.id.locationTV));
        System.out.println("Date: " + Host.text(activity, R.id.dateTV));
        String[] values = Host.values(activity);
        for (int i = 0; i < values.length; i++) {
            System.out.println(NAMES[i] + ": " + values[i]);
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Drives MainPresenter directly with a view that records only the date strings, the shown values
 * and how many times the date was reset. Its other callbacks do nothing. The download test reaches
 * the local server through Host and polls the main looper until setAllSunTVs is called. Every test
 * runs between Host.prepare and Host.end, so SharedPref is initialised anew for each.
 */
package pl.quavelio.suncalc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * MainPresenter's rules: the date strings, the day length and when an update is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPresenterTest {

    private String[] date;
    private String[] values;
    private int dateResets;

    /**
     * A field initialiser, so JUnit's new instance per test also brings a new presenter and
     * cleared records.
     */
    private final MainPresenter presenter = new MainPresenter(new MainContract.MainViewContract() {
        public void requestPermissionForGPS(boolean downloadNow) {}
        public void setAllSunTVs(String[] tvStringArray) { values = tvStringArray; }
        public void prepareDataForDownload() {}
        public void makeProgressBarInvisible() {}
        public void showErrorSnackbar() {}
        public void setAllToUnknown() {}
        public void setAppropriateDate() { dateResets++; }
        public void setDateStrings(String year, String month, String day) { date = new String[]{year, month, day}; }
        public void setFontForContainer(ViewGroup viewTree) {}
    });

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    @After
    public void tearDown() throws Exception {
        Host.end();
    }

    @Test
    public void dateStringsArePaddedAndMonthsCountFromOne() {
        // Month 0 becomes "01" and day 5 becomes "05": the month is raised by one and both are
        // padded to two digits.
        presenter.prepareDateStrings(2026, 0, 5);
        assertArrayEquals(new String[]{"2026", "01", "05"}, date);
        presenter.prepareDateStrings(2026, 11, 25);
        assertArrayEquals(new String[]{"2026", "12", "25"}, date);
    }

    @Test
    public void dayLengthIsPaddedHoursMinutesAndSeconds() throws Exception {
        // 00:42:32 near the polar night, over ten hours in the southern summer.
        for (double[] place : new double[][]{{67.4, 25}, {-33.87, 151.21}}) {
            // Reset for each place so the wait below sees this place's answer, not the previous
            // one's.
            values = null;
            // Coordinates and date go in as strings, with the month already one-based, as
            // prepareDateStrings produces it.
            presenter.downloadSunData(String.valueOf(place[0]), String.valueOf(place[1]), "2026", "12", "17");
            Host.waitFor(() -> values != null);
            assertArrayEquals(Host.expected(place[0], place[1], "2026-12-17"), values);
        }
    }

    @Test
    public void updateIsNeededOnANewDayOrForAnotherPlace() {
        // With no stored download, the first check asks for an update and resets the date once.
        assertTrue(presenter.checkIfUpdateIsNeeded("Warsaw"));
        assertEquals(1, dateResets);
        SharedPref.setLastDownload(System.currentTimeMillis());
        // No stored place name never counts as a change.
        assertFalse(presenter.checkIfUpdateIsNeeded("Warsaw"));
        SharedPref.setLastLocationName("Krakow");
        assertTrue(presenter.checkIfUpdateIsNeeded("Warsaw"));
        // The same place on the same day needs no update and leaves the reset count at one.
        assertFalse(presenter.checkIfUpdateIsNeeded("Krakow"));
        assertEquals(1, dateResets);
        // The same day and month a year ago is another date.
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        SharedPref.setLastDownload(yearAgo.getTimeInMillis());
        // A timestamp a year old asks for an update and resets the date a second time.
        assertTrue(presenter.checkIfUpdateIsNeeded("Krakow"));
        assertEquals(2, dateResets);
    }
}

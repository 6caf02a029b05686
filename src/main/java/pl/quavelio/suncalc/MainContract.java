/*
 * Defines the two-way contract between the sun-times screen and its presenter. The view offers
 * display, location and font actions, and the presenter offers date formatting, downloading,
 * permission and refresh checks that call back into the view.
 */
package pl.quavelio.suncalc;

import android.view.ViewGroup;

interface MainContract {

    interface MainViewContract{
        void requestPermissionForGPS(boolean downloadNow);
        void setAllSunTVs(String[] tvStringArray);
        void prepareDataForDownload();
        void makeProgressBarInvisible();
        void showErrorSnackbar();
        void setAllToUnknown();
        void setAppropriateDate();
        void setDateStrings(String yearString, String monthString, String dayString);
        void setFontForContainer(ViewGroup viewTree);
    }

    interface MainPresenterContract{
        void prepareDateStrings(int year, int month, int day);
        void downloadSunData(String latitude,String longitude,String yearString,
                             String monthString,String dayString);
        void requestPermissionIfNeeded();
        /**
         * Receives the location label currently shown; MainActivity refreshes in onStart only when
         * this returns true.
         */
        boolean checkIfUpdateIsNeeded(String currentLocationName);
    }
}

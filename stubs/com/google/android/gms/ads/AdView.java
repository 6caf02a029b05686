/*
 * Stand-in for the Google Mobile Ads AdView, which no registry here serves and no ad network
 * answers: a plain placeholder that shows the word "Ad" once an ad is "loaded".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** With no ad network here every load succeeds. */
    public void loadAd(AdRequest request) {
        setText(request.nonPersonalized() ? "Ad (non-personalized)" : "Ad");
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}

/*
 * Stand-in for the Google consent SDK's ConsentForm: a plain dialog that asks for personalized or
 * (where that option was asked for) non-personalized ads, stores the answer and hands it on.
 * Closed without an answer, it hands on UNKNOWN.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;

public class ConsentForm {

    private final Context context;
    private final ConsentFormListener listener;
    private final boolean nonPersonalizedAdsOption;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        nonPersonalizedAdsOption = builder.nonPersonalizedAdsOption;
    }

    public void load() {
        // Reports loaded at once and fetches nothing; the SDK's form first loads its web page and
        // may call onConsentFormError instead.
        listener.onConsentFormLoaded();
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Ads")
                .setMessage("May the ads you see be personalized?")
                .setPositiveButton("Personalized", (dialog, which) -> close(ConsentStatus.PERSONALIZED))
                .setOnCancelListener(dialog -> listener.onConsentFormClosed(ConsentStatus.UNKNOWN, false));
        if (nonPersonalizedAdsOption) {
            builder.setNegativeButton("Non-personalized",
                    (dialog, which) -> close(ConsentStatus.NON_PERSONALIZED));
        }
        builder.show();
        listener.onConsentFormOpened();
    }

    private void close(ConsentStatus consentStatus) {
        ConsentInformation.getInstance(context).consentStatus = consentStatus;
        listener.onConsentFormClosed(consentStatus, false);
    }

    public static class Builder {

        private final Context context;
        private ConsentFormListener listener;
        private boolean nonPersonalizedAdsOption;

        /**
         * Ignores privacyUrl, which the SDK's form shows as its privacy policy link.
         */
        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedAdsOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}

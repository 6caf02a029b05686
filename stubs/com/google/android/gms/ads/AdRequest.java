/*
 * Stand-in for the Google Mobile Ads AdRequest: keeps the network extras so that the AdView
 * stand-in can tell a non-personalized request ("npa" = "1") from a personalized one.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    private final Bundle extras;

    private AdRequest(Bundle extras) {
        this.extras = extras;
    }

    boolean nonPersonalized() {
        return extras != null && "1".equals(extras.getString("npa"));
    }

    public static class Builder {

        private Bundle extras;

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            extras = networkExtras;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(extras);
        }
    }
}

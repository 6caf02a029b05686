/*
 * Stand-in for the Google Mobile Ads LoadAdError; the AdView stand-in never fails.
 */
package com.google.android.gms.ads;

public class LoadAdError {
}

// Stand-in for the Google Mobile Ads SDK ("nextgen"): no network, no real ads; it serves blank ads at once.
package com.google.android.libraries.ads.mobile.sdk.common;

/** A failed load. The stand-in never fails, so none is made. */
public class LoadAdError {
}

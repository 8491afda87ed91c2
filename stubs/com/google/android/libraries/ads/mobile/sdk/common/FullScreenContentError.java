// Stand-in for the Google Mobile Ads SDK ("nextgen"): no network, no real ads; it serves blank ads at once.
package com.google.android.libraries.ads.mobile.sdk.common;

/** A full-screen ad that could not be shown. The stand-in always shows, so none is made. */
public class FullScreenContentError {
}

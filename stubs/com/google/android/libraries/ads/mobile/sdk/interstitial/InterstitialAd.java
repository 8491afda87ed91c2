// Stand-in for the Google Mobile Ads SDK ("nextgen"): no network, no real ads; it serves blank ads at once.
package com.google.android.libraries.ads.mobile.sdk.interstitial;

import android.app.Activity;

/** A blank interstitial: showing it ends at once, and its unit's buffer is filled again. */
public class InterstitialAd {
    private final String adUnitId;
    private InterstitialAdEventCallback callback;

    InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdEventCallback(InterstitialAdEventCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
        InterstitialAdPreloader.buffer.rellena(adUnitId);
    }
}

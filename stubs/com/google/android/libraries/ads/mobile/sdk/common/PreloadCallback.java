// Stand-in for the Google Mobile Ads SDK ("nextgen"): no network, no real ads; it serves blank ads at once.
package com.google.android.libraries.ads.mobile.sdk.common;

public interface PreloadCallback {
    default void onAdPreloaded(String adUnitId, ResponseInfo responseInfo) {
    }

    default void onAdFailedToPreload(String adUnitId, LoadAdError error) {
    }

    default void onAdsExhausted(String adUnitId) {
    }
}

// Stand-in for the Google Mobile Ads SDK ("nextgen"): no network, no real ads; it serves blank ads at once.
package com.google.android.libraries.ads.mobile.sdk.interstitial;

import com.google.android.libraries.ads.mobile.sdk.common.BufferPrecarga;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration;

public final class InterstitialAdPreloader {
    static final BufferPrecarga<InterstitialAd> buffer = new BufferPrecarga<>(InterstitialAd::new);

    private InterstitialAdPreloader() {
    }

    /**
     * Fills the buffer at once and never fails, unlike the real SDK, which preloads over the
     * network and may call onAdFailedToPreload.
     */
    public static boolean start(String adUnitId, PreloadConfiguration configuration, PreloadCallback callback) {
        return buffer.start(adUnitId, configuration, callback);
    }

    public static boolean isAdAvailable(String adUnitId) {
        return buffer.isAdAvailable(adUnitId);
    }

    public static InterstitialAd pollAd(String adUnitId) {
        return buffer.pollAd(adUnitId);
    }

    public static int getNumAdsAvailable(String adUnitId) {
        return buffer.getNumAdsAvailable(adUnitId);
    }
}

// Stand-in for the Google Mobile Ads SDK ("nextgen"): no network, no real ads; it serves blank ads at once.
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import com.google.android.libraries.ads.mobile.sdk.common.BufferPrecarga;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration;

public final class RewardedAdPreloader {
    static final BufferPrecarga<RewardedAd> buffer = new BufferPrecarga<>(RewardedAd::new);

    private RewardedAdPreloader() {
    }

    /**
     * Fills the buffer at once and never fails; the real SDK preloads over the network and may
     * call onAdFailedToPreload.
     */
    public static boolean start(String adUnitId, PreloadConfiguration configuration, PreloadCallback callback) {
        return buffer.start(adUnitId, configuration, callback);
    }

    public static boolean isAdAvailable(String adUnitId) {
        return buffer.isAdAvailable(adUnitId);
    }

    public static RewardedAd pollAd(String adUnitId) {
        return buffer.pollAd(adUnitId);
    }

    public static int getNumAdsAvailable(String adUnitId) {
        return buffer.getNumAdsAvailable(adUnitId);
    }
}

// Stand-in for the Google Mobile Ads SDK ("nextgen"): no network, no real ads; it serves blank ads at once.
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import android.app.Activity;

/**
 * A blank rewarded ad: showing it hands one reward item to the listener and ends at once; its
 * unit's buffer is then filled again.
 */
public class RewardedAd {
    private final String adUnitId;
    private RewardedAdEventCallback callback;

    RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdEventCallback(RewardedAdEventCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (listener != null) {
            listener.onUserEarnedReward(new RewardItem(1, "reward"));
        }
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
        RewardedAdPreloader.buffer.rellena(adUnitId);
    }
}

// Stand-in for the Google Mobile Ads SDK ("nextgen"): no network, no real ads; it serves blank ads at once.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.os.Bundle;

public class BannerAdRequest {
    private final String adUnitId;
    private final AdSize adSize;
    private final Bundle extras;

    private BannerAdRequest(String adUnitId, AdSize adSize, Bundle extras) {
        this.adUnitId = adUnitId;
        this.adSize = adSize;
        this.extras = extras;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public Bundle getGoogleExtrasBundle() {
        return extras;
    }

    public static class Builder {
        private final String adUnitId;
        private final AdSize adSize;
        private Bundle extras = new Bundle();

        public Builder(String adUnitId, AdSize adSize) {
            this.adUnitId = adUnitId;
            this.adSize = adSize;
        }

        public Builder setGoogleExtrasBundle(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public BannerAdRequest build() {
            return new BannerAdRequest(adUnitId, adSize, extras);
        }
    }
}

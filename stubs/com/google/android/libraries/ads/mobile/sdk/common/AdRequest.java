// Stand-in for the Google Mobile Ads SDK ("nextgen"): no network, no real ads; it serves blank ads at once.
package com.google.android.libraries.ads.mobile.sdk.common;

public class AdRequest {
    private AdRequest() {
    }

    /** The ad unit comes with the preloader's start, so the request holds nothing else here. */
    public static class Builder {
        public Builder(String adUnitId) {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

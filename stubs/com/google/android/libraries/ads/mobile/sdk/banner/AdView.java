// Stand-in for the Google Mobile Ads SDK ("nextgen"): no network, no real ads; it serves blank ads at once.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.app.Activity;
import android.widget.FrameLayout;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;

/** The banner's place on screen: a load shows the blank banner inside it. */
public class AdView extends FrameLayout {
    private BannerAd anuncio;

    public AdView(Activity activity) {
        super(activity);
    }

    public void loadAd(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
        BannerAd.load(request, new AdLoadCallback<BannerAd>() {
            @Override
            public void onAdLoaded(BannerAd ad) {
                removeAllViews();
                anuncio = ad;
                addView(ad.getView((Activity) getContext()));
                callback.onAdLoaded(ad);
            }
        });
    }

    public void destroy() {
        removeAllViews();
        if (anuncio != null) {
            anuncio.destroy();
            anuncio = null;
        }
    }
}

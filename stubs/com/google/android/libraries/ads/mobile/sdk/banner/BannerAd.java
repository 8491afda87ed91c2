// Stand-in for the Google Mobile Ads SDK ("nextgen"): no network, no real ads; it serves blank ads at once.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;

/**
 * A blank banner: an empty view of the requested size. It is collapsible when the request's extras
 * carry "collapsible".
 */
public class BannerAd {
    private final BannerAdRequest request;
    private View vista;
    private BannerAdRefreshCallback refreshCallback;

    BannerAd(BannerAdRequest request) {
        this.request = request;
    }

    /** Answers on the main thread, with a loaded banner. */
    public static void load(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new BannerAd(request)));
    }

    public boolean isCollapsible() {
        return request.getGoogleExtrasBundle() != null && request.getGoogleExtrasBundle().containsKey("collapsible");
    }

    public View getView(Activity activity) {
        if (vista == null) {
            vista = new View(activity);
            AdSize tamano = request.getAdSize();
            vista.setLayoutParams(new ViewGroup.LayoutParams(tamano.getWidthInPixels(activity), tamano.getHeightInPixels(activity)));
        }
        return vista;
    }

    public void setBannerAdRefreshCallback(BannerAdRefreshCallback callback) {
        refreshCallback = callback;
    }

    public String getAdUnitId() {
        return request.getAdUnitId();
    }

    public void destroy() {
        refreshCallback = null;
        vista = null;
    }
}

/*
 * Handles the result of one collapsible banner load on behalf of a BannerAdManager. Both outcomes
 * are moved to the manager's main-thread handler, where the load's generation number is compared
 * with the manager's current one. A current success becomes the pending collapsible and is painted
 * at once or kept for the screen's return. A current failure falls back to a normal banner in the
 * same AdView. Stale results are discarded: a stale success is destroyed, and a stale failure is
 * only logged.
 */
package brirora.lib.anuncios.formatos;

import brirora.lib.anuncios.Registro;

import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

/** Carga del banner colapsable; si falla, se pide un banner normal. */
class BannerLoadCallback implements AdLoadCallback<BannerAd> {

    final BannerAdManager bannerAdManager;
    /**
     * Snapshot of generacionActual taken by attach when this load began; compared later to detect
     * an attach or destroy in between.
     */
    final int generation;
    final String unitId;
    final String requestLabel;
    final AdSize size;

    BannerLoadCallback(BannerAdManager bannerAdManager, int generation, String unitId, String requestLabel, AdSize size) {
        this.bannerAdManager = bannerAdManager;
        this.generation = generation;
        this.unitId = unitId;
        this.requestLabel = requestLabel;
        this.size = size;
    }

    @Override
    public void onAdLoaded(BannerAd ad) {
        // Posting keeps every read and write of the manager's fields on the main thread, the same
        // thread its lifecycle observer runs on.
        bannerAdManager.mainHandler.post(() -> {
            // Example: a load starts with generation 3, then destroy raises generacionActual to 4,
            // so this ad is destroyed instead of being painted into a view that no longer exists.
            if (generation != bannerAdManager.generacionActual || bannerAdManager.adView == null) {
                ad.destroy();
                return;
            }
            Registro.log("BANNER [nextgen] CARGADO  unit=%s  pedido=%s  servido colapsable=%s  delante=%s",
                    Registro.unit(unitId), requestLabel, ad.isCollapsible(), bannerAdManager.pantallaDelante);
            // Si ya habia uno sin pintar, se destruye antes de pisarlo.
            if (bannerAdManager.colapsableCargado != null) {
                bannerAdManager.colapsableCargado.destroy();
            }
            bannerAdManager.colapsableCargado = ad;
            // If the screen is behind, the ad stays in colapsableCargado until the lifecycle
            // observer's onResume calls paintPending.
            if (bannerAdManager.pantallaDelante) {
                bannerAdManager.paintPending();
            } else {
                Registro.log("BANNER [nextgen] su pantalla NO esta delante: se pinta al volver");
            }
        });
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        bannerAdManager.mainHandler.post(() -> {
            Registro.log("BANNER [nextgen] FALLO  unit=%s  -> %s", Registro.unit(unitId), error);
            // A failure from an older generation must not load anything into the AdView built by a
            // newer attach.
            if (generation == bannerAdManager.generacionActual && bannerAdManager.adView != null) {
                Registro.log("BANNER [nextgen] el colapsable no ha llegado: se pide un banner NORMAL");
                // The fallback request reuses the stored size but carries no extras bundle, so it
                // asks for a plain banner.
                bannerAdManager.adView.loadAd(new BannerAdRequest.Builder(unitId, size).build(),
                        bannerAdManager.loadCallback(unitId, "normal (tras fallar el colapsable)"));
            }
        });
    }
}

package brirora.lib.anuncios.formatos;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import brirora.lib.anuncios.AnunciosConfig;
import brirora.lib.anuncios.Registro;
import brirora.lib.anuncios.callbacks.GuardConsentimiento;

import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRefreshCallback;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

/**
 * Implementacion de {@link EstrategiaBanner} con la API <b>nextgen</b> de AdMob.
 *
 * <p>Un banner colapsable solo se pinta con su pantalla delante; si llega con ella en segundo plano, se guarda
 * y se pinta al volver.
 *
 * <p>Los callbacks de carga del colapsable se despachan al hilo principal y se filtran por GENERACION: un banner
 * viejo no puede acabar pintado en una vista nueva.
 *
 * <p>El guard de consentimiento no se cachea: se consulta en cada {@link #attach}.
 */
class BannerAdManager implements EstrategiaBanner {

    private final AnunciosConfig config;
    private final GuardConsentimiento guardConsentimiento;
    AdView adView;

    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Colapsable cargado que espera a pintarse. */
    BannerAd colapsableCargado;
    /** Colapsable ya pintado, que se destruye con el banner. */
    private BannerAd colapsablePintado;
    /** La pantalla a la que pertenece el banner. */
    private Activity pantalla;
    /** Si la pantalla esta delante (al menos RESUMED). */
    boolean pantallaDelante;
    private LifecycleOwner lifecycleOwner;

    BannerAdManager(AnunciosConfig config, GuardConsentimiento guard) {
        this.config = config;
        this.guardConsentimiento = guard;
    }

    /**
     * Premium or refused consent returns before destroy(), so a banner already attached stays as
     * it is. Any other call first tears down the previous banner.
     */
    @Override
    public void attach(ViewGroup container, Activity activity, String unitId, TamanoBanner tamano, String collapsible) {
        // El guard de consentimiento NO se cachea: se consulta cada vez.
        if (config.esPremium()
                || (guardConsentimiento != null && !guardConsentimiento.puede())) {
            return;
        }
        // destroy() bumps generacionActual, drops the old observer, pending collapsible and AdView.
        // Queued callbacks of earlier loads then see a stale generation and do nothing.
        destroy();

        // This adds a second increment on top of the one in destroy(). For example, 4 becomes 5 in
        // destroy and 6 here, and this load captures 6.
        final int generation = ++generacionActual;
        AdSize adSize = adSizeFor(activity, container, tamano);
        adView = new AdView(activity);
        pantalla = activity;
        // Without a LifecycleOwner no pause or resume can be observed, so the screen is treated as
        // always in front.
        if (activity instanceof LifecycleOwner) {
            lifecycleOwner = (LifecycleOwner) activity;
            pantallaDelante = lifecycleOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
            lifecycleOwner.getLifecycle().addObserver(lifecycleObserver);
        } else {
            pantallaDelante = true;
        }
        // Keeps the AdView out of the parent's saved-state save and restore.
        adView.setSaveFromParentEnabled(false);

        // The container is emptied so the AdView is its only child.
        container.removeAllViews();
        container.addView(adView);

        BannerAdRequest.Builder builder = new BannerAdRequest.Builder(unitId, adSize);
        // A null or empty collapsible value means a normal banner, with no extras bundle.
        final boolean esColapsable = collapsible != null && !collapsible.isEmpty();

        if (esColapsable) {
            Bundle extras = new Bundle();
            extras.putString("collapsible", collapsible);
            builder.setGoogleExtrasBundle(extras);
        }

        BannerAdRequest request = builder.build();

        // The collapsible goes through BannerAd.load, not into adView. Its view is added to adView
        // later by paintPending.
        if (esColapsable) {
            // Se pide el colapsable y, solo si llega, se pinta. Si no llega se pide un banner NORMAL.
            loadCollapsible(request, unitId, adSize, collapsible, generation);
        } else {
            adView.loadAd(request, loadCallback(unitId, "normal"));
        }
    }

    /**
     * Pinta el colapsable pendiente si la pantalla esta delante. Si no lo esta, queda guardado y se pinta al
     * volver (onResume).
     */
    void paintPending() {
        // All four conditions must hold. The field is cleared before adding, so a repeated call
        // such as a later onResume never paints the same ad twice.
        if (colapsableCargado != null && adView != null && pantalla != null && pantallaDelante) {
            BannerAd ad = colapsableCargado;
            colapsableCargado = null;
            colapsablePintado = ad;
            View view = ad.getView(pantalla);
            // ViewGroup.addView throws if the child already has a parent, so the view is detached
            // first.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            adView.addView(view);
            ad.setBannerAdRefreshCallback(refreshCallback(ad.getAdUnitId()));
            Registro.log("BANNER [nextgen] colapsable PINTADO en su pantalla");
        }
    }

    private AdSize adSizeFor(Activity activity, ViewGroup container, TamanoBanner tamano) {
        // A null size falls back to ADAPTATIVO_ANCLADO.
        switch (tamano != null ? tamano : TamanoBanner.ADAPTATIVO_ANCLADO) {
            case MREC:
                return AdSize.MEDIUM_RECTANGLE;
            case LEADERBOARD:
                return AdSize.LEADERBOARD;
            case BANNER:
                return AdSize.BANNER;
            case ADAPTATIVO_ANCLADO_GRANDE:
                return AdSize.getLargeAnchoredAdaptiveBannerAdSize(activity, anchoredWidthDp(activity, container));
            case ADAPTATIVO_ANCLADO:
            default:
                return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, anchoredWidthDp(activity, container));
        }
    }

    /**
     * Ancho en dp del banner adaptativo: el del contenedor (o el de la pantalla si aun no tiene ancho), limitado
     * al de la pantalla y escalado por {@code factorAnchoBanner}.
     */
    private int anchoredWidthDp(Activity activity, ViewGroup container) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // A null container (from alturaPx) or one not laid out yet reads as width 0, so the screen
        // width is used instead.
        float anchoPx = container != null ? container.getWidth() : 0f;
        float pantallaPx = ScreenSize.widthPx(activity);
        float ancho = anchoPx > 0f ? Math.min(anchoPx, pantallaPx) : pantallaPx;
        // Example: container 720 px, screen 1080 px, factorAnchoBanner 0.9, density 2.0 gives 720
        // * 0.9 / 2.0 = 324 dp. The int cast truncates.
        return (int) (ancho * config.factorAnchoBanner / dm.density);
    }

    /**
     * Changed by attach and destroy, and compared by BannerLoadCallback on the main thread to
     * discard stale results.
     */
    int generacionActual;

    /**
     * direccion reaches the callback as requestLabel and is only logged.
     */
    private void loadCollapsible(BannerAdRequest request, String unitId, AdSize adSize, String direccion, int generation) {
        BannerAd.load(request, new BannerLoadCallback(this, generation, unitId, direccion, adSize));
    }

    /** {@code direccion} describe lo pedido y se registra junto a lo servido. */
    final AdLoadCallback<BannerAd> loadCallback(String unitId, String direccion) {
        return new AdLoadCallback<BannerAd>() {
            @Override
            public void onAdLoaded(BannerAd ad) {
                Registro.log("BANNER [nextgen] CARGADO  unit=%s  pedido=%s  servido colapsable=%s",
                        Registro.unit(unitId), direccion, ad.isCollapsible());
                Log.d("BannerNextGen", "Banner nextgen cargado.");
                ad.setBannerAdRefreshCallback(refreshCallback(unitId));
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                Registro.log("BANNER [nextgen] FALLO  unit=%s  -> %s", Registro.unit(unitId), error);
                Log.d("BannerNextGen", "Fallo banner nextgen: " + error);
            }
        };
    }

    private BannerAdRefreshCallback refreshCallback(String unitId) {
        return new BannerAdRefreshCallback() {
            @Override
            public void onAdRefreshed() {
                Registro.log("BANNER [nextgen] REFRESCADO  unit=%s", Registro.unit(unitId));
            }

            @Override
            public void onAdFailedToRefresh(LoadAdError error) {
                Registro.log("BANNER [nextgen] FALLO AL REFRESCAR  unit=%s  -> %s", Registro.unit(unitId), error);
            }
        };
    }

    @Override
    public int alturaPx(Activity activity, TamanoBanner tamano) {
        // Computed without a container, so adaptive sizes use the screen width. This can differ
        // from a banner attached in a narrower container.
        return adSizeFor(activity, null, tamano).getHeightInPixels(activity);
    }

    @Override
    public void pause() {
        // No hace nada: el ciclo de vida de la pantalla se sigue con el observer.
    }

    @Override
    public void resume() {
        // No hace nada: el ciclo de vida de la pantalla se sigue con el observer.
    }

    @Override
    public void destroy() {
        // Invalida las cargas en curso y los callbacks pendientes.
        generacionActual++;
        // Drops every queued load result posted to mainHandler, not only the banner's.
        mainHandler.removeCallbacksAndMessages(null);

        // The observer is removed before pantalla is cleared, so a late onResume cannot paint into
        // a torn-down view.
        if (lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().removeObserver(lifecycleObserver);
            lifecycleOwner = null;
        }
        // A collapsible that was loaded but never painted is destroyed here.
        if (colapsableCargado != null) {
            colapsableCargado.destroy();
            colapsableCargado = null;
        }
        // So is one that was painted.
        if (colapsablePintado != null) {
            colapsablePintado.destroy();
            colapsablePintado = null;
        }
        pantalla = null;

        if (adView != null) {
            // The AdView is detached from its parent before being destroyed.
            ViewGroup padre = (ViewGroup) adView.getParent();
            if (padre != null) {
                padre.removeView(adView);
            }
            adView.destroy();
            adView = null;
        }
    }

    /**
     * Only this observer changes pantallaDelante. onResume also paints a collapsible that arrived while
     * the screen was in the background.
     */
    private final DefaultLifecycleObserver lifecycleObserver = new DefaultLifecycleObserver() {
        @Override
        public void onResume(LifecycleOwner owner) {
            pantallaDelante = true;
            paintPending();
        }

        @Override
        public void onPause(LifecycleOwner owner) {
            pantallaDelante = false;
        }
    };
}

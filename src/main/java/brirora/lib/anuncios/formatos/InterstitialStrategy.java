/*
 * Shows interstitials from a buffer that the ads SDK preloader fills for one unit id. Preloading
 * is started lazily, either by precargaSiNecesario or by muestra when no ad is ready. After a
 * successful start, later calls only log. Premium status and the consent guard are checked on each
 * call. A SeguimientoCarga is updated from muestra and from the preloader callbacks, and
 * estadoCarga combines it with live availability.
 */
package brirora.lib.anuncios.formatos;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import brirora.lib.anuncios.AnunciosConfig;
import brirora.lib.anuncios.Registro;
import brirora.lib.anuncios.callbacks.GuardConsentimiento;

import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdPreloader;

/**
 * Intersticial con la API <b>nextgen</b> de AdMob: el buffer lo mantiene el {@code InterstitialAdPreloader}
 * de la SDK.
 *
 * <p>El consentimiento se consulta en cada llamada (sin cache); la disponibilidad, con {@code isAdAvailable}.
 */
class InterstitialStrategy implements EstrategiaIntersticial {

    private final AnunciosConfig config;
    private final GuardConsentimiento guardConsentimiento;
    private final String unitId;
    /**
     * Set only after the preloader start succeeds and never cleared, so a failed start leaves the
     * next call free to try again.
     */
    private boolean preloadStarted = false;

    /** Seguimiento de la carga para {@link #estadoCarga()}. */
    private final SeguimientoCarga loadTracker = new SeguimientoCarga();

    InterstitialStrategy(Context context, AnunciosConfig config, GuardConsentimiento guard) {
        this.config = config;
        this.guardConsentimiento = guard;
        this.unitId = config.interstitialUnitId;
    }

    @Override
    public EstadoCarga estadoCarga() {
        // Availability is checked live on every call, so a withdrawn consent makes the reported
        // state unavailable even while ads sit in the buffer.
        return loadTracker.estado(hayDisponible());
    }

    @Override
    public boolean hayDisponible() {
        if (guardConsentimiento != null && !guardConsentimiento.puede()) {
            return false;
        }
        return InterstitialAdPreloader.isAdAvailable(unitId);
    }

    @Override
    public boolean muestra(Activity activity, Runnable onClosed) {
        if (config.esPremium()) {
            return false;
        }
        if (guardConsentimiento != null && !guardConsentimiento.puede()) {
            return false;
        }
        // An empty buffer is also the trigger that starts preloading the first time muestra is
        // called.
        if (!InterstitialAdPreloader.isAdAvailable(unitId)) {
            // Sin anuncio disponible: se arranca la precarga si aun no lo estaba.
            precargaSiNecesario();
            return false;
        }
        InterstitialAd ad = InterstitialAdPreloader.pollAd(unitId);
        // The null check covers an ad that is reported available but cannot be taken; nothing is
        // shown and the tracker is left unchanged.
        if (ad == null) {
            return false;
        }
        // onClosed runs on dismissal and on a failure to show, so a caller waiting on it continues
        // in both cases.
        ad.setAdEventCallback(new InterstitialAdEventCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                if (onClosed != null) onClosed.run();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(FullScreenContentError error) {
                Registro.log("INTERSTICIAL [nextgen] fallo al mostrarse: %s", error);
                if (onClosed != null) onClosed.run();
            }
        });
        // Se saca uno del buffer: a partir de ya es "cargando", no "listo".
        loadTracker.reponiendo();
        ad.show(activity);
        return true;
    }

    @Override
    public void precargaSiNecesario() {
        if (config.esPremium()) {
            return;
        }
        if (preloadStarted) {
            Registro.log("INTERSTICIAL [nextgen] ya arrancado: el buffer lo mantiene la SDK sola");
            return;
        }
        if (guardConsentimiento != null && !guardConsentimiento.puede()) {
            Log.d("IntersticialNextGen", "Preload cancelado: sin consentimiento todavía.");
            return;
        }

        // The request carries only the unit id taken from the config when the strategy was built.
        AdRequest request = new AdRequest.Builder(unitId).build();
        // Sin bufferPreload configurado se usa el valor por defecto de la SDK.
        PreloadConfiguration configuration = config.bufferPreload > 0
                ? new PreloadConfiguration(request, config.bufferPreload)
                : new PreloadConfiguration(request);

        // Recorded before start, so a failed start can be undone by consumido.
        loadTracker.pedido();
        boolean started = InterstitialAdPreloader.start(unitId, configuration, new PreloadCallback() {
            @Override
            public void onAdPreloaded(String unit, ResponseInfo info) {
                loadTracker.cargado();
                Registro.log("INTERSTICIAL [nextgen] CARGADO  unit=%s  disponibles=%d  red=%s",
                        Registro.unit(unit), InterstitialAdPreloader.getNumAdsAvailable(unit),
                        info == null ? "(sin dato)" : Registro.red(info.getAdapterClassName()));
            }

            @Override
            public void onAdFailedToPreload(String unit, LoadAdError error) {
                loadTracker.fallo();
                Registro.log("INTERSTICIAL [nextgen] FALLO  unit=%s  -> %s", Registro.unit(unit), error);
            }

            @Override
            public void onAdsExhausted(String unit) {
                // The preloader reports an empty buffer here; the tracker goes back to its
                // refilling state.
                loadTracker.reponiendo();
                Registro.log("INTERSTICIAL [nextgen] BUFFER VACIO  unit=%s", Registro.unit(unit));
            }
        });
        Registro.log("INTERSTICIAL [nextgen] preloader.start(%s) -> %s",
                Registro.unit(unitId), started ? "ARRANCADO" : "FALLO, se reintentara");
        // Example: start returns false, so preloadStarted stays false and the next muestra with
        // nothing available calls precargaSiNecesario again.
        if (started) {
            preloadStarted = true;
        } else {
            loadTracker.consumido();
            Log.w("IntersticialNextGen", "InterstitialAdPreloader.start falló; se reintentará.");
        }
    }
}

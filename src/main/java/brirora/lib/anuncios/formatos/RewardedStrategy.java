/*
 * Shows rewarded ads from a buffer that the ads SDK rewarded preloader keeps for one unit id. Its
 * flow matches the interstitial strategy. Preloading starts lazily from precargaSiNecesario, or
 * from muestra when the buffer is empty, and stops being attempted after one successful start.
 * Premium status and consent are checked on every call. A SeguimientoCarga follows the loads for
 * estadoCarga. On top of this, a shown ad converts the SDK's earned reward into a Recompensa for
 * the caller's listener.
 */
package brirora.lib.anuncios.formatos;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import brirora.lib.anuncios.AnunciosConfig;
import brirora.lib.anuncios.Registro;
import brirora.lib.anuncios.callbacks.GuardConsentimiento;
import brirora.lib.anuncios.callbacks.OnRecompensaListener;
import brirora.lib.anuncios.callbacks.Recompensa;

import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;
import com.google.android.libraries.ads.mobile.sdk.rewarded.OnUserEarnedRewardListener;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdPreloader;

/**
 * Rewarded con la API <b>nextgen</b> de AdMob: el buffer lo mantiene el {@code RewardedAdPreloader} de la SDK.
 *
 * <p>La recompensa se entrega al {@link OnRecompensaListener} desde el {@code OnUserEarnedRewardListener}.
 */
class RewardedStrategy implements EstrategiaRewarded {

    private final Context context;
    private final AnunciosConfig config;
    private final GuardConsentimiento guardConsentimiento;
    private final String unitId;

    /**
     * Stays false after a failed start, so the preload can be started again by a later call.
     */
    private boolean preloadStarted = false;

    /** Seguimiento de la carga para {@link #estadoCarga()}. */
    private final SeguimientoCarga loadTracker = new SeguimientoCarga();

    RewardedStrategy(Context context, AnunciosConfig config, GuardConsentimiento guard) {
        this.context = context;
        this.config = config;
        this.guardConsentimiento = guard;
        this.unitId = config.rewardedUnitId;
    }

    @Override
    public EstadoCarga estadoCarga() {
        // The tracker's state is combined with a live, consent-aware availability check rather
        // than a cached flag.
        return loadTracker.estado(hayDisponible());
    }

    @Override
    public boolean hayDisponible() {
        if (guardConsentimiento != null && !guardConsentimiento.puede()) {
            return false;
        }
        return RewardedAdPreloader.isAdAvailable(unitId);
    }

    @Override
    public boolean muestra(Activity activity, OnRecompensaListener listener, Runnable onClosed) {
        // Premium users never see a rewarded ad, and muestra reports false just as when nothing is
        // loaded.
        if (config.esPremium()) return false;
        if (guardConsentimiento != null && !guardConsentimiento.puede()) return false;

        // When nothing is ready, this call doubles as the lazy start of the preloader; the ad
        // itself is not shown this time.
        if (!RewardedAdPreloader.isAdAvailable(unitId)) {
            // Sin anuncio disponible: se arranca la precarga si aun no lo estaba.
            precargaSiNecesario();
            return false;
        }
        RewardedAd ad = RewardedAdPreloader.pollAd(unitId);
        // A null ad shows nothing and leaves the tracker as it was.
        if (ad == null) {
            return false;
        }

        // Both dismissal and a failure to show end in onClosed, so the caller resumes either way.
        ad.setAdEventCallback(new RewardedAdEventCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                if (onClosed != null) onClosed.run();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(FullScreenContentError error) {
                Log.d("RewardedNextGen", "Rewarded falló al mostrarse: " + error);
                if (onClosed != null) onClosed.run();
            }
        });
        // Taking an ad from the buffer moves the tracker to refilling before the ad is shown.
        loadTracker.reponiendo();
        ad.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem item) {
                // The reward reaches the caller as a Recompensa holding the SDK item's amount and
                // type; with a null listener it is dropped.
                if (listener != null) listener.onRecompensaGanada(new Recompensa(item.getAmount(), item.getType()));
            }
        });
        return true;
    }

    @Override
    public void precargaSiNecesario() {
        if (config.esPremium()) return;
        if (preloadStarted) {
            Registro.log("REWARDED [nextgen] ya arrancado: el buffer lo mantiene la SDK sola");
            return;
        }
        if (guardConsentimiento != null && !guardConsentimiento.puede()) {
            Log.d("RewardedNextGen", "Preload cancelado: sin consentimiento todavía.");
            return;
        }

        AdRequest adRequest = new AdRequest.Builder(unitId).build();
        // Sin bufferPreload configurado se usa el valor por defecto de la SDK.
        PreloadConfiguration configuration = config.bufferPreload > 0
                ? new PreloadConfiguration(adRequest, config.bufferPreload)
                : new PreloadConfiguration(adRequest);

        // Recorded before start so that consumido can roll it back if start fails.
        loadTracker.pedido();
        boolean started = RewardedAdPreloader.start(unitId, configuration, new PreloadCallback() {
            @Override
            public void onAdPreloaded(String unit, ResponseInfo info) {
                loadTracker.cargado();
                Registro.log("REWARDED [nextgen] CARGADO  unit=%s  disponibles=%d  red=%s",
                        Registro.unit(unit), RewardedAdPreloader.getNumAdsAvailable(unit),
                        info == null ? "(sin dato)" : Registro.red(info.getAdapterClassName()));
            }

            @Override
            public void onAdFailedToPreload(String unit, LoadAdError error) {
                // A preload failure only updates the tracker and the log.
                loadTracker.fallo();
                Registro.log("REWARDED [nextgen] FALLO  unit=%s  -> %s", Registro.unit(unit), error);
            }

            @Override
            public void onAdsExhausted(String unit) {
                loadTracker.reponiendo();
                Registro.log("REWARDED [nextgen] BUFFER VACIO  unit=%s", Registro.unit(unit));
            }
        });
        Registro.log("REWARDED [nextgen] preloader.start(%s) -> %s",
                Registro.unit(unitId), started ? "ARRANCADO" : "FALLO, se reintentara");
        // Only a successful start locks out later attempts; on failure the tracker entry is undone
        // with consumido.
        if (started) {
            preloadStarted = true;
        } else {
            loadTracker.consumido();
            Log.w("RewardedNextGen", "RewardedAdPreloader.start falló; se reintentará.");
        }
    }
}

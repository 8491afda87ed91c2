package brirora.lib.anuncios.formatos;

import android.app.Activity;
import android.content.Context;

import brirora.lib.anuncios.AnunciosConfig;
import brirora.lib.anuncios.RelojAnuncios;
import brirora.lib.anuncios.callbacks.GuardConsentimiento;

/** Shows an interstitial when the ad clock allows one. */
public class ControladorIntersticial {
    private final Context contexto;
    private final AnunciosConfig config;
    private final RelojAnuncios reloj;
    private final EstrategiaIntersticial estrategia;

    public ControladorIntersticial(Context contexto, AnunciosConfig config, GuardConsentimiento guard, RelojAnuncios reloj) {
        this.contexto = contexto;
        this.config = config;
        this.reloj = reloj;
        estrategia = InterstitialFactory.create(contexto, config, guard);
    }

    /**
     * Premium: nothing. Before the clock allows it: not due. Then an ad at hand is shown and the
     * clock restarts; without one (or without consent) the answer is SIN_ANUNCIO.
     */
    public ResultadoIntersticial muestraSiProcede(Activity activity) {
        if (config.esPremium()) {
            return ResultadoIntersticial.PREMIUM;
        }
        if (!reloj.toca()) {
            return ResultadoIntersticial.NO_TOCA;
        }
        if (estrategia.muestra(activity, null)) {
            reloj.PonTiempoUltimoAnuncio();
            return ResultadoIntersticial.MOSTRADO;
        }
        return ResultadoIntersticial.SIN_ANUNCIO;
    }

    /** Starts the preload, unless there is no network to ask for ads. */
    public void precargaSiNecesario() {
        if (!ConnectionChecker.isOffline(contexto)) {
            estrategia.precargaSiNecesario();
        }
    }
}

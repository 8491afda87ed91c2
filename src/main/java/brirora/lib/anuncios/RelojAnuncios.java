package brirora.lib.anuncios;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

/**
 * The ad clock, kept in "Preferencias": when the last ad ("tiempo_anuncio", the key the app
 * writes too) and the last own promo were shown, in wall-clock ms. An interstitial is due once
 * tiempoEntreAnuncios has passed since the later of the two; before any of them, once
 * tiempoInicial has passed since the ads were set up.
 */
public class RelojAnuncios {
    private static final String CLAVE_ANUNCIO = "tiempo_anuncio", CLAVE_PROMO = "tiempo_promo_propia";

    private final SharedPreferences prefs;
    private final long arranque = SystemClock.elapsedRealtime();
    long tiempoEntreAnuncios = 45000L, tiempoInicial = 20000L;

    RelojAnuncios(Context contexto) {
        prefs = contexto.getSharedPreferences("Preferencias", 0);
    }

    public void PonTiempoUltimoAnuncio() {
        prefs.edit().putLong(CLAVE_ANUNCIO, System.currentTimeMillis()).apply();
    }

    public long tiempoDesdeUltimoAnuncio() {
        return System.currentTimeMillis() - prefs.getLong(CLAVE_ANUNCIO, 0L);
    }

    /** An own promo (the VIP offer, what's new) counts as an interruption, like an ad. */
    public void marcaPromoPropia() {
        prefs.edit().putLong(CLAVE_PROMO, System.currentTimeMillis()).apply();
    }

    public long tiempoDesdeUltimaInterrupcion() {
        return System.currentTimeMillis() - Math.max(prefs.getLong(CLAVE_ANUNCIO, 0L), prefs.getLong(CLAVE_PROMO, 0L));
    }

    /**
     * Example: with 45000 between ads, an ad shown 30 s ago makes the next one wait 15 s more.
     */
    public boolean toca() {
        if (prefs.getLong(CLAVE_ANUNCIO, 0L) == 0L && prefs.getLong(CLAVE_PROMO, 0L) == 0L) {
            return SystemClock.elapsedRealtime() - arranque >= tiempoInicial;
        }
        return tiempoDesdeUltimaInterrupcion() >= tiempoEntreAnuncios;
    }
}

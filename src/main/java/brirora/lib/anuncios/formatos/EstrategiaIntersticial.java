package brirora.lib.anuncios.formatos;

import android.app.Activity;

/** One way of showing interstitials. */
interface EstrategiaIntersticial {
    EstadoCarga estadoCarga();

    boolean hayDisponible();

    /** True when an ad was shown; onClosed runs when it is gone. */
    boolean muestra(Activity activity, Runnable onClosed);

    void precargaSiNecesario();
}

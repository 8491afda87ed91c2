package brirora.lib.anuncios.formatos;

import android.app.Activity;

import brirora.lib.anuncios.callbacks.OnRecompensaListener;

/** One way of showing rewarded ads. */
public interface EstrategiaRewarded {
    EstadoCarga estadoCarga();

    boolean hayDisponible();

    /** True when an ad was shown; the listener gets the reward, onClosed runs when it is gone. */
    boolean muestra(Activity activity, OnRecompensaListener listener, Runnable onClosed);

    void precargaSiNecesario();
}

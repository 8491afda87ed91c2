/*
 * Builds the interstitial strategy: each create call returns a new InterstitialStrategy bound to
 * the given configuration and consent guard.
 */
package brirora.lib.anuncios.formatos;

import android.content.Context;

import brirora.lib.anuncios.AnunciosConfig;
import brirora.lib.anuncios.callbacks.GuardConsentimiento;

/** Crea la estrategia de intersticial nextgen. */
abstract class InterstitialFactory {

    static EstrategiaIntersticial create(Context context, AnunciosConfig config, GuardConsentimiento guard) {
        return new InterstitialStrategy(context, config, guard);
    }
}

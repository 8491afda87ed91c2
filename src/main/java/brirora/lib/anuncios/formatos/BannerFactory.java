/*
 * Builds the banner strategy: each create call yields a new BannerAdManager that shares the given
 * configuration and consent guard.
 */
package brirora.lib.anuncios.formatos;

import android.content.Context;

import brirora.lib.anuncios.AnunciosConfig;
import brirora.lib.anuncios.callbacks.GuardConsentimiento;

/** Crea la estrategia de banner nextgen. */
abstract class BannerFactory {

    static EstrategiaBanner create(Context context, AnunciosConfig config, GuardConsentimiento guard) {
        return new BannerAdManager(config, guard);
    }
}

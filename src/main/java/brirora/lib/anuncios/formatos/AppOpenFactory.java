/*
 * Builds the app open ad strategy: create is the single point where a configuration and consent
 * guard become an AppOpenStrategy.
 */
package brirora.lib.anuncios.formatos;

import android.content.Context;

import brirora.lib.anuncios.AnunciosConfig;
import brirora.lib.anuncios.callbacks.GuardConsentimiento;

/** Crea la estrategia de app open nextgen. */
abstract class AppOpenFactory {

    /**
     * Returns a new strategy on every call, with no caching, so each caller owns its own instance.
     */
    static EstrategiaAppOpen create(Context context, AnunciosConfig config, GuardConsentimiento guard) {
        return new AppOpenStrategy(context, config, guard);
    }
}

/*
 * Builds the rewarded ad strategy; this factory and its create method are public, while the other
 * strategy factories here are package-private.
 */
package brirora.lib.anuncios.formatos;

import android.content.Context;

import brirora.lib.anuncios.AnunciosConfig;
import brirora.lib.anuncios.callbacks.GuardConsentimiento;

/** Crea la estrategia de rewarded nextgen. */
public abstract class RewardedFactory {

    /**
     * Returns a fresh RewardedStrategy on each call; nothing is shared between the instances it
     * creates.
     */
    public static EstrategiaRewarded create(Context context, AnunciosConfig config, GuardConsentimiento guard) {
        return new RewardedStrategy(context, config, guard);
    }
}

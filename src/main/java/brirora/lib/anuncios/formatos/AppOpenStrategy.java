package brirora.lib.anuncios.formatos;

import android.content.Context;

import brirora.lib.anuncios.AnunciosConfig;
import brirora.lib.anuncios.callbacks.GuardConsentimiento;

/** App-open ads: the app shows none, so this holds only what AppOpenFactory builds it with. */
class AppOpenStrategy implements EstrategiaAppOpen {
    AppOpenStrategy(Context context, AnunciosConfig config, GuardConsentimiento guard) {
    }
}

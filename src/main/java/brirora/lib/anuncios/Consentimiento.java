package brirora.lib.anuncios;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import brirora.violin.R;

/**
 * The user's consent to ads, kept in "Preferencias": not asked yet, personalised ads, or
 * non-personalised ads only. It is asked once, in a plain dialog, and can be changed from the
 * privacy options.
 */
public class Consentimiento {
    private static final String CLAVE = "consentimiento_anuncios";
    private static final int SIN_RESPUESTA = -1, NO_PERSONALIZADOS = 0, PERSONALIZADOS = 1;

    private final SharedPreferences prefs;

    Consentimiento(Context contexto) {
        prefs = contexto.getSharedPreferences("Preferencias", 0);
    }

    boolean respondido() {
        return prefs.getInt(CLAVE, SIN_RESPUESTA) != SIN_RESPUESTA;
    }

    /**
     * True when personalised ads were refused, so a rewarded ad may find no fill.
     */
    public boolean sinFillPorConsentimiento(Activity activity) {
        return prefs.getInt(CLAVE, SIN_RESPUESTA) == NO_PERSONALIZADOS;
    }

    /** Asks for the consent; the answer is stored, then alResponder runs. */
    void pregunta(Activity activity, Runnable alResponder) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.lib_anuncios_consentimiento_titulo)
                .setMessage(R.string.lib_anuncios_consentimiento_texto)
                .setCancelable(false)
                .setPositiveButton(R.string.lib_anuncios_personalizados, (d, w) -> responde(PERSONALIZADOS, alResponder))
                .setNegativeButton(R.string.lib_anuncios_no_personalizados, (d, w) -> responde(NO_PERSONALIZADOS, alResponder))
                .show();
    }

    private void responde(int respuesta, Runnable alResponder) {
        prefs.edit().putInt(CLAVE, respuesta).apply();
        if (alResponder != null) {
            alResponder.run();
        }
    }
}

/*
 * Shows a list dialog with one row per follow place, in ENLACES order, and optionally a last row
 * to rate the app. A tap on a row whose index is below ENLACES.length opens that link with
 * ACTION_VIEW; a later row asks for a vote through ControlVoto. The dialog is shown through
 * ConstantesYBancos.muestraDialogoGlass and not with builder.show.
 */
package brirora.lib.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import brirora.violin.R;
import utilidades.ConstantesYBancos;
import utilidades.ControlVoto;

/** A dialog with the places to follow the app and, unless switched off, a row to rate it. */
public class Social {
    /**
     * Kept in step with NOMBRES: row i shows NOMBRES[i] and opens ENLACES[i].
     */
    static final String[] ENLACES = {
            "https://www.instagram.com/EXAMPLE",
            "https://www.youtube.com/@EXAMPLE",
            "https://www.facebook.com/EXAMPLE"
    };
    private static final int[] NOMBRES = {R.string.lib_social_instagram, R.string.lib_social_youtube, R.string.lib_social_facebook};

    private final Activity activity;
    private final ParametrosSociales parametros;
    private final String titulo;

    /** An empty title shows the default one. */
    public Social(Activity activity, ParametrosSociales parametros, String titulo) {
        this.activity = activity;
        this.parametros = parametros;
        this.titulo = titulo;
    }

    /** Shows the dialog; each place opens with requestCode as its request code. */
    public void muestraSocial(int requestCode) {
        List<String> filas = new ArrayList<>();
        for (int nombre : NOMBRES) {
            filas.add(activity.getString(nombre));
        }
        // When present, the rate row is always last (index 3), which is what sends it to the else
        // branch below.
        if (parametros.mostrarValorar) {
            filas.add(activity.getString(R.string.lib_social_valorar));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titulo == null || titulo.isEmpty() ? activity.getString(R.string.lib_social_titulo) : titulo);
        builder.setItems(filas.toArray(new String[0]), (dialogo, cual) -> {
            // Example: row 1 opens the second link, and row 3 asks for the vote.
            if (cual < ENLACES.length) {
                abre(ENLACES[cual], requestCode);
            } else {
                ControlVoto.pideVoto(true, null, activity);
            }
        });
        builder.setNegativeButton(R.string.cancelButtonText, null);
        ConstantesYBancos.muestraDialogoGlass(builder);
    }

    private void abre(String enlace, int requestCode) {
        try {
            // startActivityForResult throws when no app can open the link; the toast reports that
            // instead.
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(enlace)), requestCode);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.error_opening_link, Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Lets the user pick an instrument pack and reports the outcome to the activity that opened it,
 * through its result. onCreate reads the parameters, categories, instruments and column count that
 * SelectorInstrumento put in the intent. construyeLista then fills the list, and each entry's
 * click goes to elige. The chosen pack and the per-pack ad unlocks are kept in the same
 * "Preferencias" file. After an unlock the list is rebuilt so the lock icon goes away. The result
 * starts as cancelled and becomes OK with either a plain intent, the "pulsado_vip" extra or the
 * consent key extra.
 */
package brirora.lib.selectorinstrumento;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import brirora.lib.anuncios.GestorAnuncios;
import brirora.violin.R;

/**
 * The instrument picker: one entry per instrument, with its icon and name, the current one marked
 * and locked ones with a lock. An open one is chosen at once; a locked one can be unlocked for
 * good with a rewarded ad, or leads to VIP.
 */
public class PantallaInstrumentos extends AppCompatActivity {
    /**
     * Key prefix for a pack unlocked by a rewarded ad: pack 3 is kept as the boolean
     * "instrumento_desbloqueado_3". Nothing in this class clears it, so the unlock lasts.
     */
    private static final String PREFIJO_DESBLOQUEADO = "instrumento_desbloqueado_";

    private ParametrosInstrumentos parametros;
    /**
     * Categories in the order they were added; that order is the order of the sections on screen.
     */
    private ArrayList<SelectorInstrumento.Categoria> categorias;
    private ArrayList<SelectorInstrumento.Instrumento> instrumentos;
    /**
     * Instruments a row in grid mode, at least 1 once onCreate has run.
     */
    private int columnas;
    private SharedPreferences prefs;
    /**
     * Container the entries are built into; it is emptied and refilled on each rebuild.
     */
    private LinearLayout lista;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The extras are cast as they come, so this screen expects to be opened through
        // SelectorInstrumento.muestraPantallaInstrumentos, which puts all four.
        parametros = (ParametrosInstrumentos) intent.getSerializableExtra(SelectorInstrumento.EXTRA_PARAMETROS);
        categorias = (ArrayList<SelectorInstrumento.Categoria>) intent.getSerializableExtra(SelectorInstrumento.EXTRA_CATEGORIAS);
        instrumentos = (ArrayList<SelectorInstrumento.Instrumento>) intent.getSerializableExtra(SelectorInstrumento.EXTRA_INSTRUMENTOS);
        // Clamped to 1. With a count of 0 or below, a row would never reach "full" in
        // construyeLista, and every instrument of a category would land in one row.
        columnas = Math.max(1, intent.getIntExtra(SelectorInstrumento.EXTRA_COLUMNAS, 1));
        if (parametros.portrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        prefs = getSharedPreferences("Preferencias", 0);
        setContentView(R.layout.lib_selectorinstrumento_pantalla);
        lista = findViewById(R.id.lib_selectorinstrumento_lista);
        // Set first so that back, or any other exit without a choice, reports RESULT_CANCELED;
        // each other exit replaces it before finish.
        setResult(RESULT_CANCELED);
        construyeLista();
    }

    /**
     * Locked only when the instrument is flagged locked, the user is not VIP and its pack has not
     * been unlocked by an ad. Unlocks are stored per pack, so instruments sharing a pack unlock
     * together.
     */
    boolean bloqueado(SelectorInstrumento.Instrumento instrumento) {
        return instrumento.bloqueado && !parametros.esVIP
                && !prefs.getBoolean(PREFIJO_DESBLOQUEADO + instrumento.pack, false);
    }

    /** Each shown category under its name, then its instruments, so many a row. */
    private void construyeLista() {
        // Cleared first because this also runs after an unlock; without it a second copy of the
        // whole list would be appended.
        lista.removeAllViews();
        // Defaults to 0 when nothing is stored, so before any choice the instrument with pack 0
        // shows as current.
        int actual = prefs.getInt(parametros.clavePack, 0);
        int porFila = parametros.modoLista ? 1 : columnas;
        for (SelectorInstrumento.Categoria categoria : categorias) {
            // A skipped category hides its instruments too, because instruments are only placed
            // under their own category's header.
            if (categoria.principal && !parametros.mostrarCategoriaPrincipal) {
                continue;
            }
            TextView cabecera = new TextView(this);
            cabecera.setText(categoria.nombre);
            cabecera.setTextColor(getResources().getColor(R.color.color_accent));
            cabecera.setPadding(0, 24, 0, 8);
            lista.addView(cabecera);
            LinearLayout fila = null;
            // All instruments are scanned for each category, keeping their given order within it.
            for (SelectorInstrumento.Instrumento instrumento : instrumentos) {
                if (instrumento.categoria != categoria.id) {
                    continue;
                }
                // A new row starts when the last one is full. Example: porFila 3 and 7 instruments
                // give rows of 3, 3 and 1. The lone entry in the last row stretches over the full
                // width, because weights are shared only among a row's own children.
                if (fila == null || fila.getChildCount() == porFila) {
                    fila = new LinearLayout(this);
                    lista.addView(fila);
                }
                // Width 0 with weight 1 splits a row evenly among its entries.
                fila.addView(creaEntrada(instrumento, instrumento.pack == actual),
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            }
        }
    }

    private View creaEntrada(SelectorInstrumento.Instrumento instrumento, boolean esActual) {
        float d = getResources().getDisplayMetrics().density;
        LinearLayout entrada = new LinearLayout(this);
        entrada.setGravity(Gravity.CENTER_VERTICAL);
        entrada.setPadding((int) (8 * d), (int) (8 * d), (int) (8 * d), (int) (8 * d));
        // Only the current pack's entry gets the highlight background.
        if (esActual) {
            entrada.setBackgroundResource(R.drawable.bg_chip_glass);
        }
        ImageView icono = new ImageView(this);
        icono.setImageResource(instrumento.icono);
        // A colour of 0 means no tint, and the icon keeps its own colours.
        if (instrumento.color != 0) {
            icono.setColorFilter(instrumento.color);
        }
        entrada.addView(icono, new LinearLayout.LayoutParams((int) (48 * d), (int) (48 * d)));
        TextView nombre = new TextView(this);
        // Tags are joined with " · " in a fixed order: current, new, then the badge. Example: a
        // new, current instrument with no badge reads "name · current · new".
        StringBuilder texto = new StringBuilder(instrumento.nombre);
        if (esActual) {
            texto.append(" · ").append(getString(R.string.lib_selectorinstrumento_actual));
        }
        if (instrumento.nuevo) {
            texto.append(" · ").append(getString(R.string.lib_selectorinstrumento_nuevo));
        }
        if (instrumento.etiqueta != 0) {
            texto.append(" · ").append(getString(instrumento.etiqueta));
        }
        nombre.setText(texto);
        nombre.setTextColor(0xFFFFFFFF);
        nombre.setTextSize(18f);
        nombre.setPadding((int) (12 * d), 0, 0, 0);
        entrada.addView(nombre, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // The lock shows the state at build time, which is why a rebuild follows an unlock.
        if (bloqueado(instrumento)) {
            ImageView candado = new ImageView(this);
            candado.setImageResource(R.drawable.ic_candado_premium);
            entrada.addView(candado, new LinearLayout.LayoutParams((int) (32 * d), (int) (32 * d)));
        }
        // The click checks bloqueado again instead of relying on the icon.
        entrada.setOnClickListener(v -> elige(instrumento));
        return entrada;
    }

    void elige(SelectorInstrumento.Instrumento instrumento) {
        if (bloqueado(instrumento)) {
            ofreceDesbloqueo(instrumento);
            return;
        }
        // The pack is stored, not the instrument id, under the caller's key. The result intent
        // carries no extras, so the choice is read from that preference.
        prefs.edit().putInt(parametros.clavePack, instrumento.pack).apply();
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Three ways out: watch an ad, go to VIP, or cancel, which only closes the dialog and keeps
     * this screen open.
     */
    private void ofreceDesbloqueo(SelectorInstrumento.Instrumento instrumento) {
        new AlertDialog.Builder(this)
                .setTitle(instrumento.nombre)
                .setMessage(R.string.lib_selectorinstrumento_bloqueado)
                .setPositiveButton(R.string.lib_selectorinstrumento_ver_anuncio, (d, w) -> desbloqueaConAnuncio(instrumento))
                .setNeutralButton(R.string.lib_selectorinstrumento_vip, (d, w) -> {
                    // VIP leaves with RESULT_OK plus the "pulsado_vip" extra, which tells it apart
                    // from a pick; no pack is stored.
                    setResult(RESULT_OK, new Intent().putExtra("pulsado_vip", true));
                    finish();
                })
                .setNegativeButton(R.string.cancelButtonText, null)
                .show();
    }

    /**
     * The app's rewarded ad unlocks the instrument for good. When none can fill for lack of
     * consent, the user is offered to go back and change it.
     */
    private void desbloqueaConAnuncio(SelectorInstrumento.Instrumento instrumento) {
        GestorAnuncios anuncios = GestorAnuncios.get();
        // Consent is only checked when no rewarded ad is ready; with one loaded, the ad is shown
        // directly.
        if (!anuncios.rewarded().hayDisponible() && anuncios.consentimiento().sinFillPorConsentimiento(this)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.lib_selectorinstrumento_consentimiento_necesario)
                    .setPositiveButton(R.string.lib_selectorinstrumento_yes, (d, w) -> {
                        // The extra is named by parametros.claveDialogoPersonalizado, so the
                        // caller has to set that key to recognise this result.
                        setResult(RESULT_OK, new Intent().putExtra(parametros.claveDialogoPersonalizado, true));
                        finish();
                    })
                    .setNegativeButton(R.string.lib_selectorinstrumento_no, null)
                    .show();
            return;
        }
        // The reward callback stores the unlock, then rebuilds the list so the lock disappears.
        // The user still has to tap the entry to choose it.
        boolean mostrado = anuncios.rewarded().muestra(this, recompensa -> {
            prefs.edit().putBoolean(PREFIJO_DESBLOQUEADO + instrumento.pack, true).apply();
            // The reward can arrive once the activity is finishing. The unlock is still saved and
            // only the rebuild is skipped.
            if (!isFinishing()) {
                construyeLista();
            }
        }, null);
        // False means no ad was shown, so nothing was unlocked.
        if (!mostrado) {
            Toast.makeText(getApplicationContext(), R.string.aun_no_hay_anuncio, Toast.LENGTH_SHORT).show();
        }
    }
}

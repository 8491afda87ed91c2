/*
 * Settings screen that edits values in the Preferencias store and reports back what changed. Each
 * tap in onClick writes its preference at once and repaints the chips. For mode, note display and
 * the VIP card, a tap also raises a flag that salir copies into the activity result, which
 * onCreate first sets. The screen keeps the system bars hidden by re-hiding them on create,
 * resume, focus gain and volume keys, and a layout listener keeps the language chips at equal
 * height.
 */
package brirora.violin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import brirora.lib.iap.GestorCompras;
import brirora.lib.social.ParametrosSociales;
import brirora.lib.social.Social;

import utilidades.ControlVoto;

public class Settings extends AppCompatActivity implements View.OnClickListener {

    /**
     * Result extras. The three change flags only go from false to true here, while EXTRA_GRABANDO
     * is read from the launching intent.
     */
    public static final String EXTRA_PULSADO_VIP = "pulsado_vip";
    public static final String EXTRA_CAMBIADO_NOTAS = "cambiado_notas";
    public static final String EXTRA_CAMBIADO_MODO = "cambiado_modo";
    public static final String EXTRA_GRABANDO = "grabando";

    /**
     * Parallel to languageValues: the chip at index i stores value i under idioma_elegido.
     */
    private static final int[] languageIds = {
            R.id.notacionInglesa,
            R.id.notacionLatina,
            R.id.notacionAlemana,
            R.id.notacionJaponesa
    };
    private static final int[] languageValues = {0, 1, 2, 3};

    private SharedPreferences prefs;
    private int language;
    private boolean freeMode;
    private SwitchCompat notesSwitch;
    private final Handler handler = new Handler();


    private boolean pulsadoVip = false;
    private boolean cambiadoNotas = false;
    private boolean cambiadoModo = false;
    private boolean grabando = false;

    private void abreEnlace(String enlace) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(enlace));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.error_opening_link), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets every listed view to the tallest one's height. It returns false without changes when
     * the tallest is 0, meaning nothing is laid out yet. The layout that follows a change reruns
     * the listener, which then finds equal heights and changes nothing.
     */
    private boolean ponerAltosIguales(int[] ids) {
        int max = 0;
        for (int id : ids) {
            max = Math.max(max, findViewById(id).getHeight());
        }
        if (max == 0) return false;
        boolean cambio = false;
        for (int id : ids) {
            View view = findViewById(id);
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp.height != max) {
                lp.height = max;
                view.setLayoutParams(lp);
                cambio = true;
            }
        }
        return cambio;
    }

    /**
     * The listener is registered once and kept, so the chips are re-equalized after every layout
     * pass of the screen.
     */
    private void prepararAltosIguales() {
        ViewTreeObserver vto = findViewById(R.id.tarjetaNotas).getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ponerAltosIguales(languageIds);
            }
        });
    }

    private boolean barsHidden = false;

    /**
     * Oculta la barra de estado y la de navegación; la primera vez hace que el
     * contenido ocupe toda la ventana.
     */
    private void hideSystemBars() {
        if (!barsHidden) {
            barsHidden = true;
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }
        WindowInsetsControllerCompat ctrl = new WindowInsetsControllerCompat(
                getWindow(),
                getWindow().getDecorView()
        );
        ctrl.hide(WindowInsetsCompat.Type.systemBars());
        ctrl.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * Posting with no delay runs the hide after the current message finishes, for example after
     * onCreate has returned.
     */
    void scheduleHideBars() {
        handler.postDelayed(hideBarsTask, 0);
    }

    private final Runnable hideBarsTask = new Runnable() {
        @Override
        public void run() {
            hideSystemBars();
        }
    };

    void refreshSystemBars() {
        hideSystemBars();
    }

    private void estiloChip(TextView btn, boolean seleccionado) {
        btn.setBackgroundResource(seleccionado ? R.drawable.bg_chip_glass_sel : R.drawable.bg_chip_glass);
        btn.setTextColor(seleccionado ? 0xFF000000 : 0xFFFFFFFF);
    }

    private void pintarModo() {
        TextView trastes = findViewById(R.id.modoTrastes);
        TextView libre = findViewById(R.id.modoLibre);

        estiloChip(trastes, !freeMode);
        estiloChip(libre, freeMode);
    }

    private void pintarIdiomas() {
        for (int i = 0; i < languageIds.length; i++) {
            TextView iv = findViewById(languageIds[i]);
            estiloChip(iv, languageValues[i] == language);
        }
    }

    private void estaPremium() {
        View vip = findViewById(R.id.tarjetaVip);
        // The stored premium flag also counts, so the card stays hidden even when the purchase
        // manager does not report premium.
        boolean esVip = GestorCompras.get().esPremium() || prefs.getBoolean("premium", false);
        vip.setVisibility(esVip ? View.GONE : View.VISIBLE);

        if (!esVip)
            ((TextView) findViewById(R.id.precioVip)).setText(GestorCompras.get().estaListo() ? GestorCompras.get().precio() : "");
    }

    /**
     * Replaces the pending result with the current flags. It does not close the screen, so the
     * caller receives the flags whenever the activity finishes.
     */
    private void salir() {
        Intent r = new Intent();
        r.putExtra(EXTRA_PULSADO_VIP, pulsadoVip);
        r.putExtra(EXTRA_CAMBIADO_NOTAS, cambiadoNotas);
        r.putExtra(EXTRA_CAMBIADO_MODO, cambiadoModo);
        setResult(RESULT_OK, r);
    }

    private void estilizarSwitch(SwitchCompat sw) {
        int accent = ContextCompat.getColor(this, R.color.color_accent);
        int off = 0xFFBDBDBD;
        int[] thumbChecked = {android.R.attr.state_checked};
        int[] thumbNone = {};
        // ColorStateList uses the first state set that matches. The empty set matches everything,
        // so it must stay last or the checked color would never apply.
        int[][] thumbStates = {thumbChecked, thumbNone};
        int[] thumbColors = {accent, off};
        sw.setThumbTintList(new ColorStateList(thumbStates, thumbColors));
        int[] trackChecked = {android.R.attr.state_checked};
        int[] trackNone = {};
        int[][] trackStates = {trackChecked, trackNone};
        // The checked track keeps the accent's RGB with its alpha replaced by 0x66; the unchecked
        // track is translucent white.
        int[] trackColors = {(accent & 0x00FFFFFF) | 0x66000000, 0x4DFFFFFF};
        sw.setTrackTintList(new ColorStateList(trackStates, trackColors));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Language chips only save and repaint; they set no result flag.
        for (int i = 0; i < languageIds.length; i++) {
            if (id == languageIds[i]) {
                language = languageValues[i];
                prefs.edit().putInt("idioma_elegido", language).apply();
                pintarIdiomas();
                return;
            }
        }
        if (id == R.id.modoTrastes || id == R.id.modoLibre) {
            // A mode change is refused while the caller reports that recording is in progress.
            if (grabando) {
                Toast.makeText(this, R.string.wait_stop_recording, Toast.LENGTH_SHORT).show();
                return;
            }
            boolean nuevoLibre = id == R.id.modoLibre;
            // Tapping the current mode again stores nothing and leaves cambiadoModo untouched, but
            // the chips are still repainted.
            if (nuevoLibre != freeMode) {
                freeMode = nuevoLibre;
                prefs.edit().putBoolean("modoLibre", freeMode).apply();
                cambiadoModo = true;
                salir();
            }
            pintarModo();
        } else if (id == R.id.filaNotas) {
            // The whole row toggles the switch, and the new state is saved at once.
            boolean mostrar = !notesSwitch.isChecked();
            notesSwitch.setChecked(mostrar);
            prefs.edit().putBoolean("notasMostradas", mostrar).apply();
            cambiadoNotas = true;
            salir();
        } else if (id == R.id.filaDiscord) {
            abreEnlace("https://discord.gg/EXAMPLE");
        } else if (id == R.id.filaSeguir) {
            ParametrosSociales p = new ParametrosSociales();
            p.setMostrarValorar(false);
            new Social(this, p, "").muestraSocial(321321);
        } else if (id == R.id.filaValorar) {
            ControlVoto.pideVoto(true, this, this);
        } else if (id == R.id.tarjetaVip) {
            // The VIP card closes the screen with pulsadoVip set, so the caller learns that the
            // card was tapped.
            pulsadoVip = true;
            salir();
            finish();
        } else if (id == R.id.btnAtras) {
            // The back button closes with whatever result salir last recorded.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        refreshSystemBars();
        super.onCreate(savedInstanceState);


        setContentView(R.layout.settings);
        prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
        // Sets a result with all flags false right away, so leaving without changes still returns
        // RESULT_OK.
        salir();

        language = prefs.getInt("idioma_elegido", 0);
        freeMode = prefs.getBoolean("modoLibre", false);
        grabando = getIntent().getBooleanExtra(EXTRA_GRABANDO, false);

        notesSwitch = findViewById(R.id.swNotas);
        notesSwitch.setChecked(prefs.getBoolean("notasMostradas", true));
        estilizarSwitch(notesSwitch);
        findViewById(R.id.filaNotas).setOnClickListener(this);

        for (int id : languageIds) findViewById(id).setOnClickListener(this);
        findViewById(R.id.filaDiscord).setOnClickListener(this);
        findViewById(R.id.filaSeguir).setOnClickListener(this);
        findViewById(R.id.filaValorar).setOnClickListener(this);
        findViewById(R.id.tarjetaVip).setOnClickListener(this);
        findViewById(R.id.btnAtras).setOnClickListener(this);
        findViewById(R.id.modoTrastes).setOnClickListener(this);
        findViewById(R.id.modoLibre).setOnClickListener(this);

        pintarIdiomas();
        pintarModo();
        estaPremium();
        prepararAltosIguales();

        scheduleHideBars();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume keys re-hide the bars after the key has been handled.
            handler.postDelayed(hideBarsTask, 0);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSystemBars();
        estaPremium();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The bars are hidden again each time the window regains focus.
        if (hasFocus) scheduleHideBars();
    }
}

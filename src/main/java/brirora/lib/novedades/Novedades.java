package brirora.lib.novedades;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A "what's new" note, shown once per id: a title, then one row per novelty (icon, bold title,
 * text). Whether it was shown is kept in "Preferencias" under its id.
 */
public class Novedades {

    /** Shows the built content; true when it was shown. */
    public interface Presentador {
        boolean muestra(View contenido);
    }

    private final Activity activity;
    private final String id;
    private int titulo;
    private final List<int[]> filas = new ArrayList<>();

    private Novedades(Activity activity, String id) {
        this.activity = activity;
        this.id = id;
    }

    public static Novedades con(Activity activity, String id) {
        return new Novedades(activity, id);
    }

    public Novedades titulo(int titulo) {
        this.titulo = titulo;
        return this;
    }

    public Novedades fila(int icono, int titulo, int texto) {
        filas.add(new int[]{icono, titulo, texto});
        return this;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("Preferencias", 0);
    }

    /** True while this note has not been shown. */
    public boolean toca() {
        return !prefs().getBoolean(id, false);
    }

    /** Shows the note if it is due; it counts as shown once the presenter shows it. */
    public boolean muestraSiProcede(Presentador presentador) {
        if (!toca() || !presentador.muestra(creaContenido())) {
            return false;
        }
        prefs().edit().putBoolean(id, true).apply();
        return true;
    }

    private View creaContenido() {
        float d = activity.getResources().getDisplayMetrics().density;
        LinearLayout contenido = new LinearLayout(activity);
        contenido.setOrientation(LinearLayout.VERTICAL);
        contenido.setPadding((int) (20 * d), (int) (16 * d), (int) (20 * d), 0);
        TextView cabecera = new TextView(activity);
        cabecera.setText(titulo);
        cabecera.setTextSize(20f);
        contenido.addView(cabecera);
        for (int[] fila : filas) {
            LinearLayout linea = new LinearLayout(activity);
            linea.setGravity(Gravity.CENTER_VERTICAL);
            linea.setPadding(0, (int) (12 * d), 0, 0);
            ImageView icono = new ImageView(activity);
            icono.setImageResource(fila[0]);
            LinearLayout.LayoutParams lpIcono = new LinearLayout.LayoutParams((int) (32 * d), (int) (32 * d));
            lpIcono.rightMargin = (int) (12 * d);
            linea.addView(icono, lpIcono);
            LinearLayout textos = new LinearLayout(activity);
            textos.setOrientation(LinearLayout.VERTICAL);
            TextView tituloFila = new TextView(activity);
            tituloFila.setText(fila[1]);
            tituloFila.setTypeface(null, Typeface.BOLD);
            textos.addView(tituloFila);
            TextView texto = new TextView(activity);
            texto.setText(fila[2]);
            textos.addView(texto);
            linea.addView(textos, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            contenido.addView(linea);
        }
        return contenido;
    }
}

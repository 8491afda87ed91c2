package utilidades;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;

import brirora.violin.R;

/**
 * Almacena constantes y funciones globales.
 */
public class ConstantesYBancos {

    // --- GESTIÓN DE LOGS ---
    public static void Logg(String mensaje) {
        // Método vacío: los logs están desactivados.
    }

    // --- CLAVES DE USUARIO ---
    public static final int ID_DEMO = 0, ID_SESION = 1;

    // --- CLAVES DE GRABACIÓN & SONIDO ---
    // Bancos de fuentes de sonido (arco), uno por instrumento
    public static String nombresSFViolin[] = {
            "violin_b.sf2pack",
            "viola.sf2pack",
            "cello.sf2pack",
            "contrabass.sf2pack",
            "violin.sf2pack"
    };

    // Bancos de fuentes para el modelo "Pizzicato"
    public static String nombresSFPizzicato[] = {
            "violin_piz.sf2pack",
            "violin_piz.sf2pack",
            "violin_piz.sf2pack",
            "violin_piz.sf2pack",
            "violin_piz.sf2pack"
    };

    // Configuración global
    public static float volumenGlobal = 3.0f;
    /**
     * Positions per string. dameNotaMidi subtracts multiples of it to get a position on strings
     * 1–3, so changing it remaps every note.
     */
    public static int numeroTrastesPorCuerda = 16;

    // --- NOTACIÓN MUSICAL ---
    // Constantes para definir qué sistema de nombres de notas utilizar
    public static final int NOTE_ENGLISH = 0, NOTE_SPANISH = 1, NOTE_GERMAN = 2, NOTE_JAPANESE = 3;

    // Notación Inglesa (C, D, E...)
    private static String nombresNotasIngles[] = {
            "G", "G#", "A", "A#", "B", "C", "C#", "D", "D#", "E", "F", "F#"
    };

    // Notación Española (Do, Re, Mi...)
    private static String nombresNotasEspanol[] = {
            "Sol", "Sol#", "La", "La#", "Si", "Do", "Do#", "Re", "Re#", "Mi", "Fa", "Fa#"
    };

    // Notación Alemana (H=Si, C=Do)
    private static String nombresNotasAleman[] = {
            "G", "G#", "A", "A#", "H", "C", "C#", "D", "D#", "E", "F", "F#"
    };

    // Notación Japonesa (Transliteración: To, I, Ro, Ha, Ni, Ho, He)
    private static String nombresNotasJaponesas[] = {
            "ト", "嬰ト", "イ", "嬰イ", "ロ", "ハ", "嬰ハ", "ニ", "嬰ニ", "ホ", "ヘ", "嬰ヘ"
    };

    // --- ETIQUETAS DE SHARED PREFERENCES ---
    public static String claveDeterminarVotarSocial = "clave_votar_social";
    public static String claveDialogoPersonalizado = "claveDialogoPersonalizado";

    // --- POSICIONES DE TRASTES ---
    // Posición relativa (0.0 a 1.0) de cada traste.
    private static float posicionesTrastes[] = {
            0.0f, 0.11207577f, 0.17127071f, 0.23125494f, 0.29123914f, 0.35201263f,
            0.4112076f, 0.4711918f, 0.53038675f, 0.59116024f, 0.6495659f,
            0.71033937f, 0.76874506f, 0.8224152f, 0.8823994f, 0.937648f,
            1.0f
    };

    /**
     * Aplica un estilo visual uniforme (font y colores) a todas las vistas dentro de un contenedor.
     * Especialmente útil para personalizar los diálogos de sistema.
     *
     * @param v Vista raíz (normalmente el DecorView de la ventana)
     * @param typeFace Tipografía a aplicar
     */
    private static void aplicarEstiloVistas(View v, Typeface typeFace) {
        // Obtenemos el color de acento definido en la app
        int colorAcento = ContextCompat.getColor(v.getContext(), R.color.color_accent);

        // Order matters: CompoundButton and EditText are TextView subclasses and must be tested
        // before the TextView branch. Its Button exclusion would also skip checkboxes.
        if (v instanceof ViewGroup) {
            // Recursión: Si la vista contiene hijos (e.g., un Layout), aplicamos el estilo a todos ellos
            ViewGroup vg = ((ViewGroup) v);
            for (int i = 0; i < vg.getChildCount(); i++) {
                aplicarEstiloVistas(vg.getChildAt(i), typeFace);
            }
        } else if (v instanceof CompoundButton) {
            // Estilo para checkboxes y radiobuttons
            CompoundButton childView = (CompoundButton) v;
            // Both tint entries use the accent colour, so checked and unchecked marks share one
            // colour.
            childView.setTypeface(typeFace);
            childView.setTextColor(Color.WHITE);
            // Forzamos el color del "tick" o "círculo" interior
            CompoundButtonCompat.setButtonTintList(childView, new ColorStateList(
                    new int[][]{
                            new int[]{ android.R.attr.state_checked },
                            new int[]{ -android.R.attr.state_checked }
                    },
                    new int[] { colorAcento, colorAcento }
            ));
        } else if (v instanceof SeekBar) {
            // Estilo para barras deslizables
            SeekBar seekBar = (SeekBar) v;
            // Estilizar la barra de fondo y progreso
            seekBar.getProgressDrawable().setColorFilter(colorAcento, PorterDuff.Mode.SRC_IN);
            // Estilizar el 'pulgar' o indicador deslizable
            if (seekBar.getThumb() != null) {
                // SRC_IN keeps the drawable's shape and alpha but fills it with the accent colour.
                seekBar.getThumb().setColorFilter(colorAcento, PorterDuff.Mode.SRC_IN);
            }
        } else if (v instanceof EditText) {
            // Estilo para cajas de texto
            EditText editText = (EditText) v;
            editText.setTypeface(typeFace);
            editText.setTextColor(Color.WHITE);
            ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(colorAcento));
        } else if (v instanceof TextView) {
            // Estilo para etiquetas de texto simple
            // Se excluyen botones para tratarlos con función específica
            if (!(v instanceof Button)) {
                // Buttons are skipped here; estiloBoton later styles only the positive and
                // negative ones.
                TextView textView = (TextView) v;
                textView.setTypeface(typeFace);
                textView.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Convierte un valor en Density-independent Pixels (dp) a píxeles reales.
     */
    private static int dpToPx(Context context, int dp) {
        // At density 2.75, 20 dp rounds to 55 px and 8 dp to 22 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Aplica estilos a los botones del diálogo (fuente, color, borde redondeado y márgenes).
     */
    private static void estiloBoton(Context context, Button boton, Typeface typeFace, boolean esPositivo) {
        boton.setTypeface(typeFace);
        boton.setTextColor(context.getResources().getColor(R.color.color_accent));
        boton.setAllCaps(false); // Sin forzar mayúsculas

        // Estilos de fondo: Borde redondeado
        if (esPositivo) {
            // Only the positive button gets the rounded outline; the negative keeps its
            // background.
            boton.setBackgroundResource(R.drawable.silueta_boton_redondeado);
        }

        // Ajuste preciso de padding interno (relleno)
        boton.setPadding(dpToPx(context, 20), dpToPx(context, 8), dpToPx(context, 20), dpToPx(context, 8));

        // Eliminamos restricciones de tamaño mínimo para que el botón se ajuste al texto
        boton.setMinHeight(0);
        // View and TextView keep separate minimums; zeroing both lets the button shrink to its
        // text plus padding.
        boton.setMinimumHeight(0);
        boton.setMinWidth(0);
        boton.setMinimumWidth(0);

        // Ajuste de layout params (Márgenes entre botones)
        ViewGroup.LayoutParams layoutParams = boton.getLayoutParams();
        // Margins apply only under a LinearLayout and are raw pixels, not dp like the padding.
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.setMargins(15, 0, 15, 0);
            boton.setLayoutParams(params);
        }
    }

    /**
     * Devuelve el nombre de una nota basándose en su número MIDI y el sistema de notación elegido.
     */
    public static String dameNombreNota(int numeroMidi, int sistemaNotacion) {
        // The index is numeroMidi modulo 12, and every table starts at G: 14 gives index 2, "A" or
        // "La". numeroMidi must be non-negative, since a negative remainder throws. Unknown
        // systems fall through to the Japanese names.
        int numeroMidi12Notas = numeroMidi % nombresNotasIngles.length;
        if (sistemaNotacion == NOTE_ENGLISH) return nombresNotasIngles[numeroMidi12Notas];
        else if (sistemaNotacion == NOTE_SPANISH) return nombresNotasEspanol[numeroMidi12Notas];
        else if (sistemaNotacion == NOTE_GERMAN) return nombresNotasAleman[numeroMidi12Notas];
        else return nombresNotasJaponesas[numeroMidi12Notas];
    }

    /**
     * Every valid preset, 0–4, maps to the same pizzicato bank; other values throw.
     */
    public static String dameNombrePresetPizzicatoPorNumero(int preset) {
        return nombresSFPizzicato[preset];
    }

    /**
     * Valid presets are 0–4, in the same instrument order as tuning in dameNotaMidi; others throw.
     */
    public static String dameNombrePresetPorNumero(int preset) {
        return nombresSFViolin[preset];
    }

    /**
     * Devuelve el valor MIDI de la nota correspondiente a una cuerda y posición,
     * según la afinación del instrumento elegido.
     *
     * @param numeroCuerda 0 a 3 (de la más grave a la más aguda)
     * @param traste       Índice global de la posición (numeroTrastesPorCuerda posiciones por cuerda)
     * @param tuning       Instrumento: 0 y 4 violín, 1 viola, 2 violonchelo, 3 contrabajo
     */
    public static int dameNotaMidi(int numeroCuerda, int traste, int tuning) {
        // Open strings: violin 55/62/69/76, viola 48/55/62/69, cello 36/43/50/57, bass
        // 28/33/38/43. They sit 7 semitones apart, 5 on the bass. String n subtracts n ×
        // numeroTrastesPorCuerda, so violin string 2 with traste 32 gives 32 + 69 − 32 = 69.
        if (numeroCuerda == 0) {
            if (tuning == 0 || tuning == 4) return traste + 55;
            if (tuning == 1) return traste + 48;
            if (tuning == 2) return traste + 36;
            if (tuning == 3) return traste + 28;
        } else if (numeroCuerda == 1) {
            if (tuning == 0 || tuning == 4) return traste + 62 - numeroTrastesPorCuerda;
            if (tuning == 1) return traste + 55 - numeroTrastesPorCuerda;
            if (tuning == 2) return traste + 43 - numeroTrastesPorCuerda;
            if (tuning == 3) return traste + 33 - numeroTrastesPorCuerda;
        } else if (numeroCuerda == 2) {
            if (tuning == 0 || tuning == 4) return traste + 69 - numeroTrastesPorCuerda * 2;
            if (tuning == 1) return traste + 62 - numeroTrastesPorCuerda * 2;
            if (tuning == 2) return traste + 50 - numeroTrastesPorCuerda * 2;
            if (tuning == 3) return traste + 38 - numeroTrastesPorCuerda * 2;
        } else {
            // Any other numeroCuerda, negatives included, is treated as the highest string.
            if (tuning == 0 || tuning == 4) return traste + 76 - numeroTrastesPorCuerda * 3;
            if (tuning == 1) return traste + 69 - numeroTrastesPorCuerda * 3;
            if (tuning == 2) return traste + 57 - numeroTrastesPorCuerda * 3;
            if (tuning == 3) return traste + 43 - numeroTrastesPorCuerda * 3;
        }
        // Reached only for a tuning outside 0–4; the caller gets MIDI 0, not an exception.
        return 0;
    }

    /**
     * Devuelve la posición relativa (0.0-1.0) del traste solicitado.
     */
    public static float damePosicionTrastes(int traste) {
        // Valid indices are 0–16. Anything else returns -1, which callers must check before using
        // it as a position.
        if (traste < 0 || traste >= posicionesTrastes.length) return -1;
        return posicionesTrastes[traste];
    }

    /**
     * Verifica si el dispositivo corre Android 13 o superior.
     */
    public static boolean versionMayor33() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Muestra un diálogo indicando que la compra no obtuvo respuesta.
     */
    public static void muestraAvisoCompraSinRespuesta(Activity activity) {
        // A dialog cannot attach to a closing or destroyed activity's window, so the call does
        // nothing then.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setMessage(R.string.iap_compra_sin_respuesta);
        alertDialog.setPositiveButton(R.string.ok, null);
        muestraDialogoGlass(alertDialog);
    }

    /**
     * Muestra un AlertDialog con un estilo personalizado (Glassmorphism).
     * Gestiona fuentes, colores de texto y botones redondeados.
     *
     * @param builder El constructor del diálogo ya configurado con mensajes/botones.
     * @return El AlertDialog mostrado o null si no se pudo mostrar.
     */
    public static AlertDialog muestraDialogoGlass(AlertDialog.Builder builder) {
        // 1. Verificación de contexto
        Context context = builder.getContext();
        // Only an Activity context can be checked; otherwise the try around show() is the only
        // guard.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing()) {
                return null;
            }
        }

        // 2. Creación y configuración de ventana
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // Fondo personalizado
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_sidebar_glass_todo_redondeado);
        }

        // 3. Muestra segura
        try {
            // Must run before the lookups below: AlertDialog creates its title, content and
            // buttons on show().
            dialog.show();
        } catch (Exception exception) {
            // Any failure to show yields null, so callers must handle a null dialog.
            return null;
        }

        // 4. Carga de fuente específica
        Typeface typeFace = null;
        try {
            int idFuente = R.font.montserrat_medium;
            typeFace = ResourcesCompat.getFont(dialog.getContext(), idFuente);
        } catch (Exception ignored) {
            // Si falla la fuente, se usará la predeterminada del sistema
        }

        // 5. Aplicación de estilos visuales
        View decorView = dialog.getWindow().getDecorView();
        // Absent when no title was set. The cast below assumes LinearLayout params, and the
        // margins are raw pixels.
        TextView title = dialog.findViewById(android.R.id.title);

        // Ajuste de margen superior para el título
        if (title != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) title.getLayoutParams();
            layoutParams.setMargins(0, 10, 0, 25);
            title.setLayoutParams(layoutParams);
        }

        // Runs before the button styling; this pass skips Buttons, so their font and colour come
        // from estiloBoton.
        aplicarEstiloVistas(decorView, typeFace);

        // 6. Aplicación de estilos a los botones de acción
        Button botonPositivo = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button botonNegativo = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        if (botonPositivo != null) {
            // Clipping is disabled so the rounded positive background is not cut at the bar's
            // edges. The padding is 20 top and 60 bottom, in raw pixels.
            View parent = (View) botonPositivo.getParent();
            if (parent != null) {
                // Desactivar el recorte de los hijos y del padding del contenedor
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).setClipChildren(false);
                    ((ViewGroup) parent).setClipToPadding(false);
                }
                // Padding inferior extra
                parent.setPadding(parent.getPaddingLeft(), 20, parent.getPaddingRight(), 60);
            }
            estiloBoton(dialog.getContext(), botonPositivo, typeFace, true);
        }

        if (botonNegativo != null) {
            estiloBoton(dialog.getContext(), botonNegativo, typeFace, false);
        }

        return dialog;
    }

}

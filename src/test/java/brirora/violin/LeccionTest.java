/*
 * Runs lessons in the "aprender" mode on the main screen. It covers a full scale with one miss and
 * the stars it saves, stopping a lesson with play, and a demo with no playable notes for the
 * chosen instrument. objetivos turns each target of vistaDestellos into a fret index, string times
 * numeroTrastesPorCuerda plus fret, by finding which of that string's areas spans the target's y.
 * This lets the tests press exactly the targeted fret.
 */
package brirora.violin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import utilidades.ConstantesYBancos;

public class LeccionTest extends PruebaViolin {
    private static final String ESCALA = "1Beginner Scale.mid";

    /** Returns from the song list as the demo dialog's "aprender" row does. */
    private void eligeAprender(String demo) {
        eligeDemo(demo, "aprender");
        // The wait ends when a session exists or when a toast appears, because a demo without
        // playable notes yields only the toast.
        espera(() -> pantalla.sesionLeccion != null || ShadowToast.getLatestToast() != null, 3000);
    }

    private void pulsa(int traste) {
        // Down and then up with no pause in between, as a quick tap with pointer 0 on the centre
        // of the given fret index.
        toca(MotionEvent.ACTION_DOWN, 0, centroTraste(traste));
        toca(MotionEvent.ACTION_UP, 0, centroTraste(traste));
    }

    private List<Integer> objetivos() {
        List<Integer> trastes = new ArrayList<>();
        for (float[] objetivo : pantalla.vistaDestellos.objetivos) {
            int cuerda = (int) objetivo[0];
            for (int t = 0; t < ConstantesYBancos.numeroTrastesPorCuerda; t++) {
                Paralelogramo p = pantalla.paralelogramos[cuerda * ConstantesYBancos.numeroTrastesPorCuerda + t];
                // objetivo[0] holds the string and objetivo[2] the y. A y lying on the shared
                // border of two frets would match both and add two entries, which the size checks
                // below would reject.
                if (objetivo[2] >= p.ySuperior && objetivo[2] <= p.yInferior) {
                    trastes.add(cuerda * ConstantesYBancos.numeroTrastesPorCuerda + t);
                }
            }
        }
        return trastes;
    }

    @Test
    public void leccionPasoAPasoConUnFalloTerminaConEstrellasGuardadas() {
        usuarioHabitual();
        abre();
        eligeAprender(ESCALA);
        assertNotNull(pantalla.sesionLeccion);
        assertEquals(View.VISIBLE, pantalla.controlMp3.getVisibility());
        assertEquals("Beginner Scale", pantalla.tituloCancion.getText().toString());
        // The scale's first note is the open G: string 0, fret 0.
        assertEquals(List.of(0), objetivos());
        // Pressing fret 5 of string 0 instead of the target leaves the target unchanged.
        pulsa(5); // a miss
        assertEquals(List.of(0), objetivos());
        // Eight notes, each its own step.
        for (int paso = 0; paso < 8; paso++) {
            List<Integer> ahora = objetivos();
            assertEquals(1, ahora.size());
            pulsa(ahora.get(0));
        }
        assertNull(pantalla.sesionLeccion);
        AlertDialog resultado = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(buscaTexto(resultado.getWindow().getDecorView(), pantalla.getString(R.string.leccion_aciertos, 89)));
        assertNotNull(buscaTexto(resultado.getWindow().getDecorView(), "★★☆"));
        // The result is stored per file and mode and read back through LessonProgress, using the
        // screen as the context.
        assertEquals(89, LessonProgress.getPercent(pantalla, ESCALA, "aprender"));
        assertEquals(2, LessonProgress.getStars(pantalla, ESCALA, "aprender"));

        // The demo dialog's "aprender" row shows the saved progress.
        AlertDialog opciones = FragmentoDemos.showDemoOptionsDialog(pantalla, "Beginner Scale", ESCALA, modo -> { });
        assertNotNull(buscaTexto(opciones.getWindow().getDecorView(), "★★☆  89\u00a0%"));
    }

    @Test
    public void playDetieneLaLeccionSinResultado() {
        usuarioHabitual();
        abre();
        eligeAprender(ESCALA);
        assertTrue(pantalla.sesionLeccion.estaActiva());
        pantalla.findViewById(R.id.play).performClick();
        assertNull(pantalla.sesionLeccion);
        assertEquals(View.GONE, pantalla.controlMp3.getVisibility());
        // -1 means no result is stored for this file and mode, since a stopped lesson saves
        // nothing.
        assertEquals(-1, LessonProgress.getPercent(pantalla, ESCALA, "aprender"));
        assertTrue(pantalla.findViewById(R.id.record).isEnabled());
    }

    @Test
    public void unaDemoSinNotasTocablesDaElAvisoDeSinNotas() {
        usuarioHabitual();
        // On the double bass no note of the violin scale lies on its strings.
        prefs().edit().putInt("pack_elegido", 3).commit();
        abre();
        espera(() -> pantalla.packSonidos == 3, 3000);
        eligeAprender(ESCALA);
        assertNull(pantalla.sesionLeccion);
        assertEquals(pantalla.getString(R.string.no_notes), ShadowToast.getTextOfLatestToast());
        assertTrue(pantalla.findViewById(R.id.play).isEnabled());
        assertFalse(pantalla.reproduciendo);
    }
}

/*
 * Exercises the song list reached from play and what the main screen does with each choice. It
 * covers the demo and sessions pages and their rows, listening to a demo with its player bar,
 * seeking and end, replaying a recorded session with the instrument it restores, and stopping a
 * session with play. Sessions are .mid files written into the app's files folder before abre, and
 * the list shows each by its name without the extension. abreListado and vuelve wrap the shared
 * helpers for ListadoPlayParaFragmentos.
 */
package brirora.violin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.InputStream;

public class ListadoYReproduccionTest extends PruebaViolin {

    /** Presses play and opens the song list it asks for. */
    private ActivityController<ListadoPlayParaFragmentos> abreListado() {
        return abreDesde(R.id.play, ListadoPlayParaFragmentos.class);
    }

    private void vuelve(Activity listado) {
        vuelveDe(listado, ListadoPlayParaFragmentos.class);
    }

    private LinearLayout filas(Activity listado, int pagina) {
        ViewGroup paginas = listado.findViewById(R.id.paginasListado);
        for (int i = 0; i < paginas.getChildCount(); i++) {
            LinearLayout lista = paginas.getChildAt(i).findViewById(R.id.listado);
            TextView titulo = paginas.getChildAt(i).findViewById(R.id.titleListado);
            // A page is matched by comparing its titleListado text with the resource string, so
            // pager order does not matter. Page 0 means demos and any other number means sessions,
            // and a missing page fails the test.
            if (titulo.getText().toString().equals(listado.getString(pagina == 0 ? R.string.titulo_listado_demo : R.string.listadoSessions))) {
                return lista;
            }
        }
        throw new AssertionError("no page " + pagina);
    }

    @Test
    public void listadoMuestraDemosGratisPremiumBloqueadasYSesiones() throws Exception {
        usuarioHabitual();
        // The session file is a copy of a bundled demo asset, so the list has exactly one session
        // to show.
        try (FileOutputStream salida = contexto().openFileOutput("20261216_101010.mid", 0);
             InputStream demo = contexto().getAssets().open("music/1Beginner Scale.mid")) {
            salida.write(demo.readAllBytes());
        }
        abre();
        ActivityController<ListadoPlayParaFragmentos> listado = abreListado();
        LinearLayout demos = filas(listado.get(), 0);
        // A divider before each row and one at the end.
        assertEquals(9, demos.getChildCount());
        LinearLayout primera = (LinearLayout) demos.getChildAt(1);
        assertEquals("Beginner Scale", ((TextView) primera.getChildAt(0)).getText().toString());
        assertTrue(primera.getChildAt(1).getVisibility() == View.VISIBLE);
        LinearLayout premium = (LinearLayout) demos.getChildAt(5);
        assertEquals("Advanced Arpeggio", ((TextView) premium.getChildAt(0)).getText().toString());
        // Row 5 is the first premium demo, and while it is locked its title uses the dimmed colour
        // asserted here.
        assertEquals(0x80ffffff, ((TextView) premium.getChildAt(0)).getCurrentTextColor());

        LinearLayout sesiones = filas(listado.get(), 1);
        // One session gives 3 children: a divider, its row and the final divider. The row's title
        // is the file name without .mid.
        assertEquals(3, sesiones.getChildCount());
        assertEquals("20261216_101010", ((TextView) ((LinearLayout) sesiones.getChildAt(1)).getChildAt(0)).getText().toString());

        // Back from the list leaves play and record usable again.
        listado.get().onBackPressed();
        vuelve(listado.get());
        assertTrue(pantalla.findViewById(R.id.play).isEnabled());
        assertTrue(pantalla.findViewById(R.id.record).isEnabled());
        assertFalse(pantalla.reproduciendo);
    }

    @Test
    public void escucharUnaDemoMuestraLaBarraEnciendeTrastesYAlFinalRestableceLosBotones() {
        usuarioHabitual();
        abre();
        ActivityController<ListadoPlayParaFragmentos> listado = abreListado();
        LinearLayout demos = filas(listado.get(), 0);
        demos.getChildAt(1).performClick();
        AlertDialog opciones = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(opciones);
        ((View) buscaTexto(opciones.getWindow().getDecorView(), pantalla.getString(R.string.leccion_escuchar)).getParent()).performClick();
        // Choosing an option finishes the list, and after vuelve playback on the main screen must
        // start within 3 s.
        assertTrue(listado.get().isFinishing());
        vuelve(listado.get());

        espera(() -> pantalla.reproduciendo, 3000);
        assertEquals(View.VISIBLE, pantalla.controlMp3.getVisibility());
        assertEquals("Beginner Scale", pantalla.tituloCancion.getText().toString());
        // The demo's length reads 00:04. While it plays, play stays checked and record is
        // disabled.
        assertEquals("00:04", pantalla.duracionMp3.getText().toString());
        assertTrue(((android.widget.ToggleButton) pantalla.findViewById(R.id.play)).isChecked());
        assertFalse(pantalla.findViewById(R.id.record).isEnabled());

        // The first note of the scale is string 0, fret 0.
        espera(() -> pantalla.vistaDestellos.encendida[0], 2000);
        espera(() -> !"00:00".contentEquals(pantalla.posicionActual.getText()), 3000);

        // Seeking to the middle moves the playback there.
        android.widget.SeekBar barra = pantalla.findViewById(R.id.barraMP3);
        barra.setProgress(barra.getMax() / 2);
        // After setProgress puts the bar at half of its max, onStopTrackingTouch is invoked
        // directly, as the end of a drag would; the current tick must then be at least half of
        // duracionTicks.
        org.robolectric.Shadows.shadowOf(barra).getOnSeekBarChangeListener().onStopTrackingTouch(barra);
        assertTrue(pantalla.gestorMidi.dameTickActual() >= pantalla.duracionTicks / 2);

        // At the end the play button is pressed again: the buttons reset and the bar goes.
        espera(() -> !pantalla.reproduciendo, 8000);
        espera(() -> pantalla.controlMp3.getVisibility() == View.GONE, 2000);
        assertFalse(((android.widget.ToggleButton) pantalla.findViewById(R.id.play)).isChecked());
        assertTrue(pantalla.findViewById(R.id.record).isEnabled());
    }

    @Test
    public void unaSesionGrabadaConElSegundoViolinLoVuelveAPonerAunqueSueneLaViola() {
        usuarioHabitual();
        // Pack 4 is chosen before recording. Pack 1 is stored before the session is played back,
        // and the replay must bring pack 4 back both on screen and in the preferences.
        prefs().edit().putInt("pack_elegido", 4).commit();
        abre();
        espera(() -> pantalla.packSonidos == 4, 3000);
        pantalla.findViewById(R.id.record).performClick();
        // Index 2 is fret 2 of string 0.
        float[] traste = centroTraste(2);
        toca(MotionEvent.ACTION_DOWN, 0, traste);
        deja(100);
        toca(MotionEvent.ACTION_UP, 0, traste);
        pantalla.findViewById(R.id.record).performClick();

        // The viola is chosen before the session (program 1) is played.
        prefs().edit().putInt("pack_elegido", 1).putInt("tabSeleccionada", 1).commit();
        ActivityController<ListadoPlayParaFragmentos> listado = abreListado();
        filas(listado.get(), 1).getChildAt(1).performClick();
        vuelve(listado.get());
        // The session is short: it may have ended by now.
        espera(() -> pantalla.packSonidos == 4, 3000);
        // The restored pack must also have been written back to "pack_elegido".
        assertEquals(4, prefs().getInt("pack_elegido", 0));
    }

    @Test
    public void unaSesionSeReproduceDesdeLosFicherosYPlaySeLaPara() throws Exception {
        usuarioHabitual();
        try (FileOutputStream salida = contexto().openFileOutput("20261216_101010.mid", 0);
             InputStream demo = contexto().getAssets().open("music/2Intermediate Little Star.mid")) {
            salida.write(demo.readAllBytes());
        }
        // tabSeleccionada 1 makes the list open on the sessions page, which the getCurrentItem
        // check confirms.
        prefs().edit().putInt("tabSeleccionada", 1).commit();
        abre();
        ActivityController<ListadoPlayParaFragmentos> listado = abreListado();
        assertEquals(1, listado.get().paginas.getCurrentItem());
        filas(listado.get(), 1).getChildAt(1).performClick();
        vuelve(listado.get());
        espera(() -> pantalla.reproduciendo, 3000);
        // The title is the session's file name without .mid. Pressing play during playback stops
        // it at once and re-enables record.
        assertEquals("20261216_101010", pantalla.tituloCancion.getText().toString());
        pantalla.findViewById(R.id.play).performClick();
        assertFalse(pantalla.reproduciendo);
        assertTrue(pantalla.findViewById(R.id.record).isEnabled());
    }
}

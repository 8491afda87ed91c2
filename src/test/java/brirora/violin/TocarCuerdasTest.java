/*
 * Drives the violin screen with synthetic touches and checks which strings sound through
 * gestorMidi.cuerdaSuena and where vistaDestellos lights. The tests cover a higher finger taking
 * over a string and the lower one sounding again once it lifts, pizzicato sounding only on its own
 * channels, and free mode bending and then changing note as a finger slides. Each test writes its
 * preferences before abre.
 */
package brirora.violin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;

import utilidades.ConstantesYBancos;

public class TocarCuerdasTest extends PruebaViolin {
    /**
     * Touch targets are fret indexes counted across strings, so index / N gives the string: N + 3
     * is string 1, fret 3, and 2 * N + 1 is string 2, fret 1.
     */
    private static final int N = ConstantesYBancos.numeroTrastesPorCuerda;

    @Test
    public void unDedoSuenaYOtroMasAgudoEnLaMismaCuerdaLoRelevaHastaSoltar() {
        usuarioHabitual();
        abre();
        int bajo = N + 3, alto = N + 7; // string 1
        toca(MotionEvent.ACTION_DOWN, 0, centroTraste(bajo));
        assertTrue(pantalla.gestorMidi.cuerdaSuena(1, false));
        // String 0 stays silent, which shows that index N + 3 maps only to string 1.
        assertFalse(pantalla.gestorMidi.cuerdaSuena(0, false));
        assertTrue(pantalla.vistaDestellos.encendida[1]);
        // The flash sits on the touched fret's centre, within 1 pixel.
        assertEquals(centroTraste(bajo)[1], pantalla.vistaDestellos.y[1], 1f);

        // A pointer-down event carries every finger still down, so both points are passed, and the
        // flash moves to the higher fret.
        toca(MotionEvent.ACTION_POINTER_DOWN, 1, centroTraste(bajo), centroTraste(alto));
        assertEquals(centroTraste(alto)[1], pantalla.vistaDestellos.y[1], 1f);
        assertTrue(pantalla.gestorMidi.cuerdaSuena(1, false));

        // Lifting pointer 1 leaves only the lower finger, and the string must keep sounding
        // through the handover.
        toca(MotionEvent.ACTION_POINTER_UP, 1, centroTraste(bajo), centroTraste(alto));
        assertTrue("the lower finger sounds again", pantalla.gestorMidi.cuerdaSuena(1, false));
        toca(MotionEvent.ACTION_UP, 0, centroTraste(bajo));
        assertFalse(pantalla.gestorMidi.cuerdaSuena(1, false));
        assertFalse(pantalla.vistaDestellos.encendida[1]);
    }

    @Test
    public void pizzicatoSuenaEnSusPropiosCanales() {
        usuarioHabitual();
        abre();
        // Pizzicato is switched on before the touch, so the note goes to the pizzicato channels.
        pantalla.findViewById(R.id.pizzicato).performClick();
        toca(MotionEvent.ACTION_DOWN, 0, centroTraste(2 * N + 1));
        assertTrue(pantalla.gestorMidi.cuerdaSuena(2, true));
        // The second argument picks the channel group, so the ordinary bowed channels stay silent
        // here.
        assertFalse(pantalla.gestorMidi.cuerdaSuena(2, false));
        toca(MotionEvent.ACTION_UP, 0, centroTraste(2 * N + 1));
        assertFalse(pantalla.gestorMidi.cuerdaSuena(2, true));
    }

    @Test
    public void modoLibreDoblaYCambiaDeNotaAlDeslizar() {
        usuarioHabitual();
        // commit writes the preference synchronously, so modoLibre is already stored when abre
        // runs.
        prefs().edit().putBoolean("modoLibre", true).commit();
        abre();
        float[] inicio = centroTraste(5);
        toca(MotionEvent.ACTION_DOWN, 0, inicio);
        assertTrue(pantalla.gestorMidi.cuerdaSuena(0, false));
        int nota = ConstantesYBancos.dameNotaMidi(0, 5, 0);
        float[] medio = {inicio[0], (centroTraste(5)[1] + centroTraste(6)[1]) / 2f};
        // The x is recomputed from paralelogramos[5] at the new y instead of reusing inicio[0], so
        // the finger follows the fret's slanted shape.
        toca(MotionEvent.ACTION_MOVE, 0, new float[]{pantalla.paralelogramos[5].dameXaPartirDeY((int) medio[1]), medio[1]});
        assertEquals("a bend, same note", nota, (int) leeNotaLibre(0));
        float[] lejos = centroTraste(8);
        toca(MotionEvent.ACTION_MOVE, 0, lejos);
        assertEquals(ConstantesYBancos.dameNotaMidi(0, 8, 0), (int) leeNotaLibre(0));
        assertTrue(pantalla.gestorMidi.cuerdaSuena(0, false));
        toca(MotionEvent.ACTION_UP, 0, lejos);
        assertFalse(pantalla.gestorMidi.cuerdaSuena(0, false));
    }

    /**
     * Reads the activity's private notasLibresActivas array by reflection; a reflective failure
     * becomes an AssertionError, so the test fails without declaring checked exceptions.
     */
    private int leeNotaLibre(int cuerda) {
        try {
            java.lang.reflect.Field f = ViolinActivity.class.getDeclaredField("notasLibresActivas");
            f.setAccessible(true);
            return ((int[]) f.get(pantalla))[cuerda];
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

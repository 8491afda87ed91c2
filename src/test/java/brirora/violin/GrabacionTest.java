/*
 * Records on the main screen and inspects what lands in the app's files folder. One touch between
 * two record clicks must leave exactly one .mid file with that note. Stopping with no notes must
 * leave no file and show a warning toast. sesiones lists only names ending in .mid, so other files
 * in the folder do not affect the counts.
 */
package brirora.violin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.meta.Tempo;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import utilidades.ConstantesYBancos;

public class GrabacionTest extends PruebaViolin {

    private File[] sesiones() {
        return contexto().getFilesDir().listFiles((dir, nombre) -> nombre.endsWith(".mid"));
    }

    @Test
    public void grabarTocarYPararDejaUnMidiConEsasNotas() throws Exception {
        usuarioHabitual();
        abre();
        pantalla.findViewById(R.id.record).performClick();
        assertTrue(pantalla.grabando);
        // A fret index runs string by string, as string times numeroTrastesPorCuerda plus fret, so
        // this index is fret 4.
        int traste = ConstantesYBancos.numeroTrastesPorCuerda + 4; // string 1
        toca(MotionEvent.ACTION_DOWN, 0, centroTraste(traste));
        deja(100);
        toca(MotionEvent.ACTION_UP, 0, centroTraste(traste));
        pantalla.findViewById(R.id.record).performClick();

        File[] ficheros = sesiones();
        assertEquals(1, ficheros.length);
        MidiFile midi = new MidiFile(ficheros[0]);
        // The asserted file layout is 9 tracks, 480 ticks per quarter note and a tempo of 500000
        // microseconds per quarter, found as the second event of track 0. The played note is
        // searched for in track 2 only.
        assertEquals(9, midi.getTracks().size());
        assertEquals(480, midi.getResolution());
        assertEquals(500000, ((Tempo) midi.getTracks().get(0).getEvents().get(1)).getMpqn());
        List<NoteOn> notas = new ArrayList<>();
        for (MidiEvent evento : midi.getTracks().get(2).getEvents()) {
            if (evento instanceof NoteOn) {
                notas.add((NoteOn) evento);
            }
        }
        assertEquals(1, notas.size());
        // The pitch must match dameNotaMidi for string 1 at that fret, and the note must be on
        // channel 1.
        assertEquals(ConstantesYBancos.dameNotaMidi(1, traste, 0), notas.get(0).getNoteValue());
        assertEquals(1, notas.get(0).getChannel());
        assertEquals(pantalla.getString(R.string.file_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pararSinNotasAvisaYNoGuardaNada() {
        usuarioHabitual();
        abre();
        pantalla.findViewById(R.id.record).performClick();
        pantalla.findViewById(R.id.record).performClick();
        assertEquals(pantalla.getString(R.string.no_notes), ShadowToast.getTextOfLatestToast());
        File[] ficheros = sesiones();
        // assertNotNull tells a folder that listFiles could not read, which gives null, apart from
        // an empty result.
        assertNotNull(ficheros);
        assertEquals(0, ficheros.length);
        assertTrue(pantalla.findViewById(R.id.play).isEnabled());
    }
}

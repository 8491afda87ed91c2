package brirora.violin;

import android.content.Context;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.meta.Tempo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The notes of a demo, as a lesson plays them: every note start on tracks 1 to 8 (1 to 4 the
 * strings, 5 to 8 their pizzicato, as ClaseMidi records them), with its string and time.
 */
public class CancionLeccion {

    static class Nota {
        final int cuerda, nota;
        final double segundo;

        Nota(int cuerda, int nota, double segundo) {
            this.cuerda = cuerda;
            this.nota = nota;
            this.segundo = segundo;
        }
    }

    final List<Nota> notas = new ArrayList<>();
    /** The song's length in seconds. */
    double duracion;

    /**
     * Reads a demo from the assets (music/, or musicpremium/ for a premium one). Throws when the
     * file cannot be read as MIDI.
     */
    public static CancionLeccion carga(Context contexto, String nombre, boolean premium) throws IOException {
        MidiFile fichero;
        try (InputStream entrada = contexto.getAssets().open((premium ? "musicpremium/" : "music/") + nombre)) {
            fichero = new MidiFile(entrada);
        }
        List<MidiTrack> pistas = fichero.getTracks();
        List<long[]> tempos = new ArrayList<>(); // {tick, microseconds per quarter}
        long ultimoTick = 0;
        for (MidiTrack pista : pistas) {
            for (MidiEvent evento : pista.getEvents()) {
                ultimoTick = Math.max(ultimoTick, evento.getTick());
                if (evento instanceof Tempo) {
                    tempos.add(new long[]{evento.getTick(), ((Tempo) evento).getMpqn()});
                }
            }
        }
        tempos.sort((a, b) -> Long.compare(a[0], b[0]));
        CancionLeccion cancion = new CancionLeccion();
        for (int p = 1; p <= 8 && p < pistas.size(); p++) {
            for (MidiEvent evento : pistas.get(p).getEvents()) {
                if (evento instanceof NoteOn && ((NoteOn) evento).getVelocity() > 0) {
                    cancion.notas.add(new Nota((p - 1) % 4, ((NoteOn) evento).getNoteValue(),
                            segundos(evento.getTick(), tempos, fichero.getResolution())));
                }
            }
        }
        cancion.notas.sort((a, b) -> Double.compare(a.segundo, b.segundo));
        cancion.duracion = segundos(ultimoTick, tempos, fichero.getResolution());
        return cancion;
    }

    /**
     * Ticks to seconds through the tempo changes, 120 bpm before the first. Example: at 480 ticks
     * per quarter and 120 bpm, tick 960 is 1 second.
     */
    static double segundos(long tick, List<long[]> tempos, int resolucion) {
        double segundos = 0;
        long desde = 0, mpqn = 500000;
        for (long[] t : tempos) {
            if (t[0] >= tick) {
                break;
            }
            segundos += (t[0] - desde) * mpqn / 1e6 / resolucion;
            desde = t[0];
            mpqn = t[1];
        }
        return segundos + (tick - desde) * mpqn / 1e6 / resolucion;
    }
}
